/*
 * Holds the common JOSE header fields as text or byte buffers and builds a JSON header object from
 * them. toString lets the subclass add its own headers first through addHeaders, then appends each
 * non-empty common field and the custom parameters in a fixed order. serialize encodes that text
 * with compressStringTo. A raw header set with setRawHeader takes precedence in both methods.
 * setCritical also parses the crit value into the names that verifyCritical checks.
 */
package LanneTro;

import java.util.Vector;

/**
 * Common JOSE header fields.
 */
abstract class JoseHeader2 extends CertificateBase {
  private TextBuffer3 contentType = new TextBuffer3();
  private TextBuffer3 critical = new TextBuffer3();
  private TextBuffer3 jwk = new TextBuffer3();
  private TextBuffer3 jku = new TextBuffer3();
  private TextBuffer3 keyId = new TextBuffer3();
  private TextBuffer3 type = new TextBuffer3();
  private TextBuffer3 x5c = new TextBuffer3();
  private TextBuffer3 x5t = new TextBuffer3();
  private TextBuffer3 x5tS256 = new TextBuffer3();
  private TextBuffer3 x5u = new TextBuffer3();
  private TextBuffer3 iv = new TextBuffer3();
  private TextBuffer3 tag = new TextBuffer3();
  private TextBuffer3 rawHeader = new TextBuffer3();
  /**
   * KeyValuePair entries, written after all common fields in the order they were added.
   */
  private Vector customParams = new Vector();
  private StringList2 critNames = new StringList2();
  private StringList2 supportedNames = new StringList2();

  public JoseHeader2() {
    // Empties every buffer and list, so a new header starts with no fields set; clear does the
    // same later.
    this.resetAll();
  }

  protected abstract void addHeaders(Vector vector);

  public void setContentType(String contentType) {
    this.contentType.setText(contentType);
  }

  public void setCritical(String critical) {
    this.critical.setText(critical);
    // The names in the crit array are the ones verifyCritical checks.
    this.critNames.clear();
    StreamingJsonWriter reader = new StreamingJsonWriter(null, new Object());
    reader.setText(critical);
    reader.setOptions(1);
    reader.processInput();
    // Reads element 1 by the path /json/[1] and each later element i by ../[i], adding its
    // getErrorText; the loop stops at the first index isValid rejects, so a three-name crit array
    // gives three entries.
    for (int i = 1; reader.isValid(i == 1 ? "/json/[1]" : "../[" + i + "]"); ++i) {
      this.critNames.add(reader.getErrorText());
    }
  }

  public void setJwk(String jwk) {
    this.jwk.setText(jwk);
  }

  public void setJku(String jku) {
    this.jku.setText(jku);
  }

  public void setKid(String kid) {
    this.keyId.setText(kid);
  }

  public String getKid() {
    return this.keyId.getText();
  }

  public void setType(String type) {
    this.type.setText(type);
  }

  public void setX5c(String x5c) {
    this.x5c.setText(x5c);
  }

  public void setX5t(String x5t) {
    this.x5t.setText(x5t);
  }

  public void setX5tS256(String x5tS256) {
    this.x5tS256.setText(x5tS256);
  }

  public void setX5u(String x5u) {
    this.x5u.setText(x5u);
  }

  public void setIv(byte[] iv) {
    this.iv.setBytes(iv);
  }

  public byte[] getIv() {
    return this.iv.getBytes();
  }

  public void setTag(byte[] tag) {
    this.tag.setBytes(tag);
  }

  public byte[] getTag() {
    return this.tag.getBytes();
  }

  public void setRawHeader(String rawHeader) {
    this.rawHeader.setText(rawHeader);
  }

  public void clear() {
    this.resetAll();
  }

  public void addCustomHeader(String name, String value, int type) {
    // Always appends, so a name added twice, or one equal to a common field, is written twice by
    // toString.
    JoseHeader2.addHeader(this.customParams, name, value, type);
  }

  public void setCustomParams(Vector vector) {
    // The old entries are dropped, then the given entries are added by reference in their order.
    this.customParams.clear();
    for (int i = 0; i < vector.size(); ++i) {
      this.customParams.add(vector.get(i));
    }
  }

  public boolean verifyCritical() {
    // With no crit names the result is true; otherwise the first name missing from supportedNames
    // makes it false.
    if (this.critNames.size() > 0) {
      for (int i = 0; i < this.critNames.size(); ++i) {
        if (this.supportedNames.indexOf(this.critNames.get(i)) >= 0) continue;
        return false;
      }
    }
    return true;
  }

  @Override
  public String toString() {
    KeyValuePair header;
    int i;
    TextBuffer3 output = new TextBuffer3();
    // A raw header wins over every field: it is decoded and returned, and addHeaders is never
    // called.
    if (this.rawHeader.length() > 0) {
      CodecUtil.decompressStringTo(this.rawHeader.getText(), output);
      return output.getText();
    }
    Vector headers = new Vector();
    // Subclass headers come first in the JSON object; only fields with non-zero length follow.
    this.addHeaders(headers);
    if (this.type.length() > 0) {
      JoseHeader2.addHeader(headers, "typ", this.type.getText(), 2);
    }
    if (this.contentType.length() > 0) {
      JoseHeader2.addHeader(headers, "cty", this.contentType.getText(), 2);
    }
    if (this.critical.length() > 0) {
      // crit is added with kind 1 and the other fixed fields with kind 2; writeNamedToken receives
      // that kind.
      JoseHeader2.addHeader(headers, "crit", this.critical.getText(), 1);
    }
    if (this.keyId.length() > 0) {
      JoseHeader2.addHeader(headers, "kid", this.keyId.getText(), 2);
    }
    if (this.jku.length() > 0) {
      JoseHeader2.addHeader(headers, "jku", this.jku.getText(), 2);
    }
    if (this.jwk.length() > 0) {
      JoseHeader2.addHeader(headers, "jwk", this.jwk.getText(), 2);
    }
    if (this.x5u.length() > 0) {
      JoseHeader2.addHeader(headers, "x5u", this.x5u.getText(), 2);
    }
    if (this.x5t.length() > 0) {
      JoseHeader2.addHeader(headers, "x5t", this.x5t.getText(), 2);
    }
    if (this.x5tS256.length() > 0) {
      JoseHeader2.addHeader(headers, "x5t#S256", this.x5tS256.getText(), 2);
    }
    if (this.x5c.length() > 0) {
      JoseHeader2.addHeader(headers, "x5c", this.x5c.getText(), 2);
    }
    if (this.iv.length() > 0) {
      TextBuffer3 iv64 = new TextBuffer3();
      // The IV bytes become text through compressTo; tag below is handled the same way.
      CodecUtil.compressTo(this.iv.getBytes(), 0, this.iv.length(), iv64);
      JoseHeader2.addHeader(headers, "iv", iv64.getText(), 2);
    }
    if (this.tag.length() > 0) {
      TextBuffer3 tag64 = new TextBuffer3();
      CodecUtil.compressTo(this.tag.getBytes(), 0, this.tag.length(), tag64);
      JoseHeader2.addHeader(headers, "tag", tag64.getText(), 2);
    }
    for (i = 0; i < this.customParams.size(); ++i) {
      header = (KeyValuePair)this.customParams.get(i);
      JoseHeader2.addHeader(headers, header.getKey(), header.getValue(), header.getKind());
    }
    StreamingJsonWriter jsonWriter = new StreamingJsonWriter(this, this);
    jsonWriter.writeStartObject();
    for (i = 0; i < headers.size(); ++i) {
      header = (KeyValuePair)headers.get(i);
      jsonWriter.writeNamedToken(header.getKey(), header.getValue(), header.getKind());
    }
    jsonWriter.writeEndObject();
    output.setText(jsonWriter.getOutput());
    return output.getText();
  }

  public void serialize(TextBuffer3 output) {
    // The raw header is copied as stored, the form toString decodes; otherwise toString's JSON is
    // encoded.
    if (this.rawHeader.length() > 0) {
      output.setText(this.rawHeader.getText(), this.rawHeader.length());
    } else {
      CodecUtil.compressStringTo(this.toString(), output);
    }
  }

  public static void addHeader(Vector vector, String key, String value, int type) {
    KeyValuePair header = new KeyValuePair();
    header.setKey(key);
    header.setValue(value);
    header.setKind(type);
    vector.add(header);
  }

  private void resetAll() {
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
    this.rawHeader.clear();
    this.customParams.clear();
    this.critNames.clear();
    this.supportedNames.clear();
  }
}
