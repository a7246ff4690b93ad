/*
 * Abstract base for a JSON header built from JOSE parameters (typ, cty, crit, kid, jku, jwk, x5u,
 * x5t, x5t#S256, x5c, iv, tag) plus caller-supplied extras. Setters store each value in a
 * ByteBuffer2. toString first takes the subclass's entries from buildHeaders, then adds these
 * values as HeaderEntry items and writes them as one JSON object; a non-empty payload replaces
 * that whole output. On the reading side, parseCertificateChain turns the x5c array of a
 * JsonStreamWriter into PEM strings and can verify them against certificates added with
 * addTrustedCertificate.
 */
package GardeZa;

import java.util.Vector;

abstract class HeaderBase extends MimeBodyBase
{
  /**
   * Each header value is kept as text in its own buffer; an empty buffer means the parameter is
   * left out of the output.
   */
  private ByteBuffer2 contentType = new ByteBuffer2();
  private ByteBuffer2 critical = new ByteBuffer2();
  private ByteBuffer2 jwk = new ByteBuffer2();
  private ByteBuffer2 jku = new ByteBuffer2();
  private ByteBuffer2 keyId = new ByteBuffer2();
  private ByteBuffer2 type = new ByteBuffer2();
  private ByteBuffer2 x5c = new ByteBuffer2();
  private ByteBuffer2 x5t = new ByteBuffer2();
  private ByteBuffer2 x5tS256 = new ByteBuffer2();
  private ByteBuffer2 x5u = new ByteBuffer2();
  private ByteBuffer2 iv = new ByteBuffer2();
  private ByteBuffer2 tag = new ByteBuffer2();

  /**
   * When non-empty, the payload takes the place of the generated header in both toString and
   * serializeTo.
   */
  private ByteBuffer2 payload = new ByteBuffer2();
  private Vector extraHeaders  = new Vector();

  /**
   * Names listed under crit, and the names this header accepts; hasSupportedCriticalNames compares
   * the two.
   */
  private StringList criticalNames = new StringList();
  private StringList supportedCriticalNames = new StringList();

  private StringList certificateChain = new StringList();
  /**
   * Trusted certificates from addTrustedCertificate; clearFields does not empty this list, so
   * reset keeps them.
   */
  private Vector certificates = new Vector();

  public HeaderBase()
  {
    clearFields();
  }

  public void setContentType(String contentType) {this.contentType.setText(contentType);}
  public void setCritical(String critical) {this.critical.setText(critical);}
  public void setJwk(String jwk) {this.jwk.setText(jwk);}
  public void setJku(String jku) {this.jku.setText(jku);}
  public void setKeyId(String keyId) {this.keyId.setText(keyId);}
  public String getKeyId() {return this.keyId.getText();}

  public void setType(String type) {this.type.setText(type);}
  public void setX5c(String x5c) {this.x5c.setText(x5c);}
  public void setX5t(String x5t) {this.x5t.setText(x5t);}
  public void setX5tS256(String x5tS256) {this.x5tS256.setText(x5tS256);}
  public void setX5u(String x5u) {this.x5u.setText(x5u);}
  public void setPayload(String payload) {this.payload.setText(payload);}

  public void setIv(byte[] iv) {this.iv.setBytes(iv);}
  public byte[] getIv() {return this.iv.getBytes();}

  public void setTag(byte[] tag) {this.tag.setBytes(tag);}
  public byte[] getTag() {return this.tag.getBytes();}

  public StringList getCertificateChain() {return this.certificateChain;}

  public void addTrustedCertificate(String trustedCertificate)
  {
    // Each trusted certificate is parsed once here and kept for every later chain verification.
    CertificateWrapper parser = new CertificateWrapper(9,
      trustedCertificate, "", "*");
    this.certificates.add(parser);
  }

  public void reset()
  {
    clearFields();
  }

  public void addHeader(String name, String value, int type)
  {
    addHeaderEntry(extraHeaders, name, value, type);
  }

  /**
   * Copies the given entries into the existing list, dropping whatever was there before.
   */
  public void setExtraHeaders(java.util.Vector headers)
  {
    this.extraHeaders.clear();
    for (int i = 0 ; i < headers.size();i++)
      this.extraHeaders.add(headers.get(i));
  }

  /**
   * True when every crit name also appears among the supported names; an empty crit list is always
   * accepted. Example: crit holding b64 with an empty supported list gives false.
   */
  public boolean hasSupportedCriticalNames()
  {
    if (this.criticalNames.size() > 0)
    {
      for (int i = 0 ; i < this.criticalNames.size();i++)
        if (this.supportedCriticalNames.indexOf(this.criticalNames.get(i)) < 0)
          return false;
    }
    return true;
  }

  abstract protected void buildHeaders(java.util.Vector heads);

  @Override
  public String toString()
  {
    ByteBuffer2 bb = new ByteBuffer2();
    // A set payload short-circuits header building: the payload text is passed through
    // CodecUtil2.writeCompressedString and returned.
    if (this.payload.length() > 0)
    {
      CodecUtil2.writeCompressedString(this.payload.getText(), bb);
      return bb.getText();
    }

    java.util.Vector heads = new java.util.Vector();

    // Subclass entries go first, so the JSON lists them before the standard parameters, which
    // follow in the fixed order below.
    buildHeaders(heads);

    if (this.type.length() > 0)
      addHeaderEntry(heads, "typ", this.type.getText(), 2);

    if (this.contentType.length() > 0)
      addHeaderEntry(heads, "cty", this.contentType.getText(), 2);

    if (this.critical.length() > 0)
      addHeaderEntry(heads, "crit", this.critical.getText(), 1);

    if (this.keyId.length() > 0)
      addHeaderEntry(heads, "kid", this.keyId.getText(), 2);

    if (this.jku.length() > 0)
      addHeaderEntry(heads, "jku", this.jku.getText(), 2);

    if (this.jwk.length() > 0)
      addHeaderEntry(heads, "jwk", this.jwk.getText(), 2);

    if (this.x5u.length() > 0)
      addHeaderEntry(heads, "x5u", this.x5u.getText(), 2);

    if (this.x5t.length() > 0)
      addHeaderEntry(heads, "x5t", this.x5t.getText(), 2);

    if (this.x5tS256.length() > 0)
      addHeaderEntry(heads, "x5t#S256", this.x5tS256.getText(), 2);

    if (this.x5c.length() > 0)
      addHeaderEntry(heads, "x5c", this.x5c.getText(), 2);

    // iv and tag hold raw bytes, so their full length is run through writeCompressedRange to get
    // text before being added.
    if (this.iv.length() > 0)
    {
      ByteBuffer2 ivbuf = new ByteBuffer2();
      CodecUtil2.writeCompressedRange(this.iv.getBytes(), 0, this.iv.length(), ivbuf);
      addHeaderEntry(heads, "iv", ivbuf.getText(), 2);
    }
    if (this.tag.length() > 0)
    {
      ByteBuffer2 tagbuf = new ByteBuffer2();
      CodecUtil2.writeCompressedRange(this.tag.getBytes(), 0, this.tag.length(), tagbuf);
      addHeaderEntry(heads, "tag", tagbuf.getText(), 2);
    }

    // Extra headers are appended last and are not checked against names already present, so a
    // repeated key such as kid is written twice.
    for (int i =0; i < this.extraHeaders.size();i++)
    {
      HeaderEntry h = (HeaderEntry)this.extraHeaders.get(i);
      addHeaderEntry(heads, h.getName(), h.getValue(), h.getType());
    }

    // Entries are written in list order into one JSON object, and the writer's output becomes the
    // return value.
    JsonStreamWriter writer = new JsonStreamWriter(this, this);
    writer.writeObjectStart();
    for (int i = 0; i < heads.size(); i++)
    {
      HeaderEntry h = (HeaderEntry)heads.get(i);
      writer.writeProperty(h.getName(), h.getValue(), h.getType());
    }
    writer.writeObjectEnd();
    bb.setText(writer.getOutput());
    return bb.getText();
  }

  /**
   * With a payload, its text is copied into output unchanged; otherwise the JSON from toString
   * goes through writeEncodedString.
   */
  public void serializeTo(ByteBuffer2 output)
  {
    if (this.payload.length() > 0)
      output.setTextRange(this.payload.getText(), this.payload.length());
    else
      CodecUtil2.writeEncodedString(toString(), output);
  }

  public void parseCertificateChain(JsonStreamWriter reader, boolean verifyCertificate)
  {
    ByteBuffer2 cwd = new ByteBuffer2();
    ByteBuffer2 index = new ByteBuffer2();
    ByteBuffer2 node = new ByteBuffer2();
    String certificateLineStart = "-----BEGIN CERTIFICATE-----";
    String certificateLineEnd = "-----END CERTIFICATE-----";

    // The reader's current XPath is saved here and set back at the end, after walking x5c.
    cwd.setText(reader.getXPath());
    reader.setXPath("/json/x5c");

    // Elements are addressed from 1; each later sibling is probed with the relative path ../[n],
    // and the loop ends at the first missing index. Example: two entries are found at [1] and
    // ../[2], then ../[3] fails and the chain holds two PEM strings.
    int nodeIndex = 1;
    boolean hasNode = reader.hasOption("/json/x5c/[1]");

    this.certificateChain.clear();
    // wrap each x5c entry into a PEM block and move on to the next sibling
    while (hasNode)
    {
      // Each entry's text is framed with BEGIN and END CERTIFICATE lines and CRLF breaks to form a
      // PEM block.
      node.setText(certificateLineStart);
      node.appendText("\r\n");
      node.appendText(reader.getNodeText());
      node.appendText("\r\n");
      node.appendText(certificateLineEnd);
      this.certificateChain.add(node.getText());

      index.setText("../[");
      nodeIndex++;
      index.appendInt(nodeIndex);
      index.appendChar(']');
      hasNode = reader.hasOption(index.getText());
    }

    // Verification runs only on request and only when at least one certificate was read; the first
    // entry is the certificate whose validity dates are checked.
    if (verifyCertificate && this.certificateChain.size() > 0)
    {
      CertificateWrapper parser = new CertificateWrapper(7,
        this.certificateChain.get(0), "", "*");
      verifyCertificateChain(parser, this.certificateChain, this.certificates);
    }
    reader.setXPath(cwd.getText());
  }

  public static void addHeaderEntry(Vector heads, String key, String value, int type)
  {
    HeaderEntry header = new HeaderEntry();
    header.setName(key);
    header.setValue(value);
    header.setType(type);
    heads.add(header);
  }

  /**
   * Checks the chain, then the validity of parser's certificate, throwing CodedException2 with
   * code 401 on any failure and returning normally on success.
   */
  public static void verifyCertificateChain(CertificateWrapper parser, StringList certificateChain,
    Vector trustedCertificates)
  {
    CertificateWrapper tempCertificate = parser;
    // With more than one certificate, the PEM blocks are joined with CRLF into a single wrapper
    // named like parser, so the verifier sees the whole chain; a single certificate is verified as
    // parser itself.
    if (certificateChain.size() > 1)
    {
      String pem = "";
      for (int i = 0;i < certificateChain.size(); i ++)
        pem += certificateChain.get(i) + "\r\n";
      tempCertificate = new CertificateWrapper(9, pem, "",
        parser.getName());
    }
    int flag = 16;
    java.util.Vector sources = null;
    // When trusted certificates exist, their X509 forms become the verifier's trusted set and the
    // flag changes from 16 to 0; without them, sources stays null.
    if (trustedCertificates.size() > 0)
    {
      flag = 0;
      sources = new java.util.Vector();
      for (int i =0 ; i < trustedCertificates.size();i ++)
      {
        CertificateWrapper tc = (CertificateWrapper)trustedCertificates.get(i);
        sources.add(tc.getX509Certificate());
      }
    }

    TrustChainVerifier tracker = new TrustChainVerifier();
    tracker.setTrustedCerts(sources);

    if (tracker.verify(tempCertificate, "", flag) != 0)
      throw new CodedException2(401, "Failed to verify the certificate chain.");

    // The validity status is signed: positive means expired, negative means not yet valid, and
    // zero passes.
    int validationResult = parser.getValidityStatus();
    if (validationResult > 0)
      throw new CodedException2(401, "The certificate has expired."); else
      if (validationResult < 0)
        throw new CodedException2(401, "The certificate is not yet valid.");
  }

  /**
   * Empties every header value, the payload, the extra headers, the parsed chain and both
   * critical-name lists; used by the constructor and by reset.
   */
  private void clearFields()
  {
    this.contentType.clear();
    this.critical.clear();
    this.jwk.clear();
    this.jku.clear();
    this.keyId.clear();
    this.type.clear();
    this.x5c.clear();
    this.x5t.clear();
    this.x5tS256.clear();
    this.x5u.clear();
    this.iv.clear();
    this.tag.clear();

    this.payload.clear();
    this.extraHeaders.clear();
    this.certificateChain.clear();
    this.criticalNames.clear();
    this.supportedCriticalNames.clear();
  }
}
