/*
 * Holds the fields of a JOSE protected header and renders them as a JSON object. Setters store
 * each value in its own TextBuilder. toString takes the subclass's headers from addHeaders, then
 * the non-empty standard ones in a fixed order, then any extra headers, and writes them all with
 * JsonStreamWriter. setCritical also parses its JSON text into requiredCrit, which
 * criticalHeadersUnderstood checks against supportedCrit. A set payload replaces the built header
 * in both toString and encodeTo.
 */
package LanneTro;

import java.util.Vector;

abstract class JoseBase extends AbstractSettings {
  private TextBuilder cty = new TextBuilder();
  private TextBuilder crit = new TextBuilder();
  private TextBuilder jwk = new TextBuilder();
  private TextBuilder jku = new TextBuilder();
  private TextBuilder kid = new TextBuilder();
  private TextBuilder typ = new TextBuilder();
  private TextBuilder x5c = new TextBuilder();
  private TextBuilder x5t = new TextBuilder();
  private TextBuilder x5tS256 = new TextBuilder();
  private TextBuilder x5u = new TextBuilder();
  private TextBuilder iv = new TextBuilder();
  private TextBuilder tag = new TextBuilder();
  private TextBuilder payload = new TextBuilder();
  /**
   * NamedPair entries from addHeader or setExtraHeaders, written after all the standard headers.
   */
  private Vector extraHeaders = new Vector();
  /**
   * Names listed in crit, filled by setCritical.
   */
  private StringList requiredCrit = new StringList();
  /**
   * Names that criticalHeadersUnderstood accepts; clearFields empties it.
   */
  private StringList supportedCrit = new StringList();

  /**
   * construct me.
   */
  public JoseBase()
  {
    clearFields();
  }

  /**
   *
   * @param s String
   */
  public void setContentType(String s)
  {
    cty.setText(s);
  }

  /**
   *
   * @param s String
   */
  public void setCritical(String s)
  {
    crit.setText(s);
    // The names in the crit array are the ones criticalHeadersUnderstood checks.
    requiredCrit.clear();
    // The crit text is read as JSON, and the loop asks for element 1 by absolute path and each
    // later element relative to the one before, stopping at the first index that does not match;
    // for ["a","b"] it matches twice and adds the getErrorMessage value after each match.
    JsonStreamWriter jr = new JsonStreamWriter(null, new Object());
    jr.setPendingName(s);
    jr.setFlushOnEnd(true);
    jr.setStringOptions(1);
    jr.processInput();
    for(int i = 1; jr.isXPathMatched(i == 1 ? "/json/[1]" : "../[" + i + "]"); i++)
      requiredCrit.addItem(jr.getErrorMessage());
  }

  /**
   *
   * @param s String
   */
  public void setJwk(String s)
  {
    jwk.setText(s);
  }

  /**
   *
   * @param s String
   */
  public void setJku(String s)
  {
    jku.setText(s);
  }

  /**
   *
   * @param s String
   */
  public void setKid(String s)
  {
    kid.setText(s);
  }

  /**
   *
   * @return String
   */
  public String getKid()
  {
    return kid.getText();
  }

  /**
   *
   * @param s String
   */
  public void setType(String s)
  {
    typ.setText(s);
  }

  /**
   *
   * @param s String
   */
  public void setX5c(String s)
  {
    x5c.setText(s);
  }

  /**
   *
   * @param s String
   */
  public void setX5t(String s)
  {
    x5t.setText(s);
  }

  /**
   *
   * @param s String
   */
  public void setX5tS256(String s)
  {
    x5tS256.setText(s);
  }

  /**
   *
   * @param s String
   */
  public void setX5u(String s)
  {
    x5u.setText(s);
  }

  /**
   *
   * @param s String
   */
  public void setPayload(String s)
  {
    payload.setText(s);
  }

  /**
   *
   * @param s byte[]
   */
  public void setIv(byte[] s)
  {
    iv.setBytes(s);
  }

  /**
   *
   * @return byte[]
   */
  public byte[] getIv()
  {
    return iv.getBytes();
  }

  /**
   *
   * @param s byte[]
   */
  public void setTag(byte[] s)
  {
    tag.setBytes(s);
  }

  /**
   *
   * @return byte[]
   */
  public byte[] getTag()
  {
    return tag.getBytes();
  }

  public void reset()
  {
    clearFields();
  }

  /**
   *
   * @param nam String
   * @param val String
   * @param typ int
   */
  public void addHeader(String nam, String val, int typ)
  {
    addHeaderTo(extraHeaders, nam, val, typ);
  }

  /**
   *
   * @param extraHeaders2 Vector
   */
  public void setExtraHeaders(Vector extraHeaders2)
  {
    extraHeaders.clear();
    // Entries are copied into this object's own vector, so later adds or removes on the caller's
    // vector do not change it; the entry objects themselves are shared.
    for (int i = 0; i < extraHeaders2.size(); i++)
    {
      extraHeaders.add(extraHeaders2.get(i));
    }
  }

  public boolean criticalHeadersUnderstood()
  {
    // When crit lists no names, there is nothing that must be understood.
    if(requiredCrit.size() <= 0)
      return true;

    for(int i = 0; i < requiredCrit.size(); i++)
    {
      String req = requiredCrit.getItem(i);
      // Fails on the first required name that is missing from supportedCrit.
      if(supportedCrit.indexOf(req) < 0)
        return false;
    }

    return true;
  }

  /**
   *
   * @param v Vector
   */
  protected abstract void addHeaders(Vector v);

  /**
   *
   * @return String
   */
  public String toString()
  {
    TextBuilder out = new TextBuilder();

    //if a payload was set then return it instead of building the header
    if(payload.length() > 0)
    {
      // payload is held in its CodecUtil-compressed form: toString decodes it here, while encodeTo
      // copies it unchanged.
      CodecUtil.decompressStringTo(payload.getText(), out);
      return out.getText();
    }

    Vector vHeaders = new Vector();
    // Subclass headers come first, so the standard ones below always follow them in the output.
    addHeaders(vHeaders);

    if(typ.length() > 0)
      addHeaderTo(vHeaders, "typ", typ.getText(), 2);

    if(cty.length() > 0)
      addHeaderTo(vHeaders, "cty", cty.getText(), 2);

    // crit is passed with type 1, while the other text headers use type 2.
    if(crit.length() > 0)
      addHeaderTo(vHeaders, "crit", crit.getText(), 1);

    if(kid.length() > 0)
      addHeaderTo(vHeaders, "kid", kid.getText(), 2);

    if(jku.length() > 0)
      addHeaderTo(vHeaders, "jku", jku.getText(), 2);

    if(jwk.length() > 0)
      addHeaderTo(vHeaders, "jwk", jwk.getText(), 2);

    if(x5u.length() > 0)
      addHeaderTo(vHeaders, "x5u", x5u.getText(), 2);

    if(x5t.length() > 0)
      addHeaderTo(vHeaders, "x5t", x5t.getText(), 2);

    if(x5tS256.length() > 0)
      addHeaderTo(vHeaders, "x5t#S256", x5tS256.getText(), 2);

    if(x5c.length() > 0)
      addHeaderTo(vHeaders, "x5c", x5c.getText(), 2);

    // iv and tag hold bytes, so they are passed through CodecUtil.compressTo before being added as
    // text headers.
    if(iv.length() > 0)
    {
      TextBuilder t = new TextBuilder();
      CodecUtil.compressTo(iv.getBytes(), 0, iv.length(), t);
      addHeaderTo(vHeaders, "iv", t.getText(), 2);
    }

    if (tag.length() > 0)
    {
      TextBuilder t = new TextBuilder();
      CodecUtil.compressTo(tag.getBytes(), 0, tag.length(), t);
      addHeaderTo(vHeaders, "tag", t.getText(), 2);
    }

    // Extra headers are not checked against the standard names, so one that repeats a name leads
    // to a second writeProperty call for that name.
    for(int i = 0; i < extraHeaders.size(); i++)
    {
      NamedPair nv = (NamedPair)extraHeaders.get(i);
      addHeaderTo(vHeaders, nv.getName(), nv.getValue(), nv.getType());
    }

    JsonStreamWriter jw = new JsonStreamWriter(this, this);
    jw.writeStartObject();
    for(int i = 0; i < vHeaders.size(); i++)
    {
      NamedPair nv = (NamedPair)vHeaders.get(i);
      jw.writeProperty(nv.getName(), nv.getValue(), nv.getType());
    }

    jw.writeEndObject();
    out.setText(jw.getOutput());
    return out.getText();
  }

  /**
   *
   * @param tb TextBuilder
   */
  public void encodeTo(TextBuffer3 tb)
  {
    if(payload.length() > 0)
    {
      tb.setText(payload.getText(), payload.length());
    }
    else
    {
      // Without a payload, the header JSON is built by toString and then compressed into tb.
      CodecUtil.compressStringTo(this.toString(), tb);
    }
  }

  /**
   *
   * @param vHeaders Vector
   * @param nam String
   * @param val String
   * @param typ int
   */
  public static void addHeaderTo(Vector vHeaders, String nam, String val, int typ)
  {
    NamedPair nv = new NamedPair();
    nv.setName(nam);
    nv.setValue(val);
    nv.setType(typ);
    vHeaders.add(nv);
  }

  public static void addEntry(Vector vHeaders, String nam, String val, int typ) { addHeaderTo(vHeaders, nam, val, typ); }

  protected void addParam(Vector vHeaders, String nam, String val, int typ) { addHeaderTo(vHeaders, nam, val, typ); }

  /**
   * Empties every field, including both crit lists; the constructor and reset both rely on it.
   */
  private void clearFields()
  {
    cty.clear();
    crit.clear();
    jwk.clear();
    jku.clear();
    kid.clear();
    typ.clear();
    x5c.clear();
    x5t.clear();
    x5tS256.clear();
    x5u.clear();
    iv.clear();
    tag.clear();
    payload.clear();
    extraHeaders.clear();
    requiredCrit.clear();
    supportedCrit.clear();
  }
}
