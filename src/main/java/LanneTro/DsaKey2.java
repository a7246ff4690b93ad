/*
 * Holds a DSA key as five byte-valued components (p, q, g, y and the private x) in TextBuffer3
 * fields and converts it to and from text. Loading checks the text's leading marker with
 * checkKeyFormat, then routes it to importEncodedString or importKeyString, both of which build a
 * DsaKey3 through CertUtil and copy it in with importParameters. Exporting copies the fields into
 * a fresh DsaKey3 with exportParameters and renders it in the form selected by format: 0 through
 * CertUtil.toPemDsa, 2 through CertUtil.toPkcs8Dsa, any other value through CertUtil.dsaToXml.
 */
package LanneTro;

public class DsaKey2 extends CertificateBase
{
    private TextBuffer3 p = new TextBuffer3();
    private TextBuffer3 q = new TextBuffer3();
    private TextBuffer3 g = new TextBuffer3();
    private TextBuffer3 y = new TextBuffer3();
    private TextBuffer3 x = new TextBuffer3();
    /**
     * Reused output buffers: each export clears one of them and refills it, and the caller gets
     * its text rather than the buffer itself.
     */
    private TextBuffer3 publicOutput = new TextBuffer3();
    private TextBuffer3 privateOutput = new TextBuffer3();
    /**
     * Selects the export form used by exportPublicKey and exportPrivateKey; the no-argument
     * constructor sets it to 0.
     */
    private int format;

    public DsaKey2()
    {
        clear();
        setFormat(0);
    }

    /**
     * Both value constructors start from this(), so every buffer is cleared and format is 0 before
     * the components are stored; here the arrays go straight to setBytes, bypassing the null
     * handling of the setters, and x stays empty in this four-argument form.
     */
    public DsaKey2(byte[] p, byte[] q, byte[] g, byte[] y)
    {
        this();
        this.p.setBytes(p);
        this.q.setBytes(q);
        this.g.setBytes(g);
        this.y.setBytes(y);
    }

    public DsaKey2(byte[] p, byte[] q, byte[] g, byte[] y, byte[] x)
    {
        this();
        this.p.setBytes(p);
        this.q.setBytes(q);
        this.g.setBytes(g);
        this.y.setBytes(y);
        this.x.setBytes(x);
    }

    public byte[] getG()
    {
        return toBytes(g);
    }

    /**
     * Like the other component setters, a null or empty array clears the component, and otherwise
     * the whole array is stored through assignBytes.
     */
    public void setG(byte[] value)
    {
        assignBytes(g, value, 0, value == null ? 0 : value.length);
    }

    public byte[] getP()
    {
        return toBytes(p);
    }

    public void setP(byte[] value)
    {
        assignBytes(p, value, 0, value == null ? 0 : value.length);
    }

    public byte[] getQ()
    {
        return toBytes(q);
    }

    public void setQ(byte[] value)
    {
        assignBytes(q, value, 0, value == null ? 0 : value.length);
    }

    public byte[] getX()
    {
        return toBytes(x);
    }

    public void setX(byte[] value)
    {
        assignBytes(x, value, 0, value == null ? 0 : value.length);
    }

    public byte[] getY()
    {
        return toBytes(y);
    }

    public void setY(byte[] value)
    {
        assignBytes(y, value, 0, value == null ? 0 : value.length);
    }

    public int getFormat()
    {
        return format;
    }

    public void setFormat(int value)
    {
        format = value;
    }

    /**
     * Returns an empty string when no component is set. Example: with format 2 and p, q, g, y set,
     * the text comes from CertUtil.toPkcs8Dsa built without x.
     */
    public String exportPublicKey()
    {
        if (isEmpty()) return "";
        TextBuffer3 buffer = publicOutput;
        buffer.clear();
        if (getFormat() == 0)
            writeExport(false, buffer);
        else if (getFormat() == 2)
            encodeKeyBlob(false, buffer);
        else
            encodeKey(false, buffer);
        return buffer.getText();
    }

    public void loadPublicKey(String keyString)
    {
        if (keyString == null || keyString.length() <= 0) return;
        // Throws PgpException 122 before any parsing when the marker does not fit a public key.
        checkKeyFormat(keyString, false);
        // Text that CodecUtil.isNotPem accepts goes to importEncodedString, and anything else is parsed
        // by importKeyString.
        if (CodecUtil.isNotPem(keyString))
        {
            importEncodedString(keyString, false);
        }
        else
        {
            importKeyString(keyString, false);
        }
    }

    /**
     * Returns an empty string unless x is set; otherwise renders as exportPublicKey does, but with
     * includePrivate true so x is copied into the exported parameters.
     */
    public String exportPrivateKey()
    {
        if (isMissingPrivate()) return "";
        TextBuffer3 buffer = privateOutput;
        buffer.clear();
        if (getFormat() == 0)
            writeExport(true, buffer);
        else if (getFormat() == 2)
            encodeKeyBlob(true, buffer);
        else
            encodeKey(true, buffer);
        return buffer.getText();
    }

    /**
     * Same path as loadPublicKey, but with the stricter private-key marker check and with x taken
     * from the parsed key.
     */
    public void loadPrivateKey(String keyString)
    {
        if (keyString == null || keyString.length() <= 0) return;
        checkKeyFormat(keyString, true);
        if (CodecUtil.isNotPem(keyString))
        {
            importEncodedString(keyString, true);
        }
        else
        {
            importKeyString(keyString, true);
        }
    }

    /**
     * Imports all five components, including x.
     */
    public void importParameters(DsaKey3 key)
    {
        importParameters(key, true);
    }

    /**
     * When includePrivate is false, x keeps its prior value, yet it is still passed to
     * CodecUtil.trimLeadingZeros below with the others.
     */
    public void importParameters(DsaKey3 key, boolean includePrivate)
    {
        setP(key.p);
        setQ(key.q);
        setG(key.g);
        setY(key.publicValue);
        if (includePrivate)
        {
            setX(key.privateValue);
        }
        CodecUtil.trimLeadingZeros(p);
        CodecUtil.trimLeadingZeros(q);
        CodecUtil.trimLeadingZeros(g);
        CodecUtil.trimLeadingZeros(y);
        CodecUtil.trimLeadingZeros(x);
    }

    public void exportParameters(DsaKey3 key)
    {
        exportParameters(key, true);
    }

    /**
     * Only components that are set overwrite the matching DsaKey3 fields; a field whose component
     * is empty keeps whatever value key already had. x is copied only when includePrivate is true,
     * and CertUtil.normalizeDsaKey is applied to key afterwards.
     */
    public void exportParameters(DsaKey3 key, boolean includePrivate)
    {
        if (p.length() > 0)
        {
            key.p = getP();
        }
        if (q.length() > 0)
        {
            key.q = getQ();
        }
        if (g.length() > 0)
        {
            key.g = getG();
        }
        if (y.length() > 0)
        {
            key.publicValue = getY();
        }
        if (includePrivate && x.length() > 0)
        {
            key.privateValue = getX();
        }
        CertUtil.normalizeDsaKey(key);
    }

    public void clear()
    {
        p.clear();
        q.clear();
        g.clear();
        y.clear();
        x.clear();
        publicOutput.clear();
        privateOutput.clear();
    }

    /**
     * True only when all five components are empty; a key holding just x is not empty.
     */
    public boolean isEmpty()
    {
        if (p.length() > 0) return false;
        if (q.length() > 0) return false;
        if (g.length() > 0) return false;
        if (y.length() > 0) return false;
        if (x.length() > 0) return false;
        return true;
    }

    /**
     * Returns false exactly when x is set, because a set x already makes isEmpty false.
     */
    public boolean isMissingPrivate()
    {
        if (!isEmpty() && x.length() > 0) return false;
        return true;
    }

    /**
     * super.clone copies the field references, so each buffer is replaced with a new one holding
     * the same text; without this the clone and the original would share and overwrite the same
     * buffers.
     */
    @Override
    public Object clone()  throws CloneNotSupportedException
    {
        DsaKey2 result = (DsaKey2) super.clone();
        result.p = copyOf(p);
        result.q = copyOf(q);
        result.g = copyOf(g);
        result.y = copyOf(y);
        result.x = copyOf(x);
        result.publicOutput = copyOf(publicOutput);
        result.privateOutput = copyOf(privateOutput);
        return result;
    }

    /**
     * Copies through getText and setText, giving a separate TextBuffer3 with the same text.
     */
    private TextBuffer3 copyOf(TextBuffer3 b)
    {
        TextBuffer3 copy = new TextBuffer3();
        copy.setText(b.getText());
        return copy;
    }

    private byte[] toBytes(TextBuffer3 b)
    {
        return b.getBytes();
    }

    /**
     * A null array or a non-positive length clears the buffer. Otherwise the range must fit inside
     * data: offset 2 with length 4 on a 5-byte array gives 6 > 5 and throws PgpException 105. The
     * stored bytes are those returned by ByteUtils.copyRange.
     */
    private void assignBytes(TextBuffer3 b, byte[] data, int offset, int length)
    {
        if (data == null || length <= 0)
        {
            b.clear();
            return;
        }
        if (offset + length > data.length)
        {
            throw new PgpException(105, "DSA key parameters incorrect.");
        }
        b.setBytes(ByteUtils.copyRange(data, offset, length));
    }

    /**
     * Fills the buffer through writeDer, which appends rather than replaces, so it depends on the
     * caller clearing outputBuffer first, as both export methods do.
     */
    private void writeExport(boolean includePrivate, TextBuffer3 outputBuffer)
    {
        DsaKey3 par = new DsaKey3();
        exportParameters(par, includePrivate);
        writeDer(par, outputBuffer);
    }

    private void importKeyString(String keyString, boolean includePrivate)
    {
        TextBuffer3 ss = new TextBuffer3();
        ss.setText(keyString);
        if (ss.length() > 0)
        {
            DsaKey3 key = decodeKeyString(keyString);
            importParameters(key, includePrivate);
        }
    }

    /**
     * Parses through a CertificateRecord built with code 17, while decodeKeyString uses code 7;
     * the result is cast to DsaKey3, so parsing must yield that type.
     */
    public void importEncodedString(String keyString, boolean includePrivate)
    {
        importParameters((DsaKey3)CertUtil.toDsaKeyHolder(new CertificateRecord(17, keyString, "", "*")), includePrivate);
    }

    /**
     * Throws PgpException 102 when no component is set; both export methods run their own
     * emptiness check before reaching it.
     */
    public void encodeKey(boolean includePrivate, TextBuffer3 strb)
    {
        if (isEmpty())
            throw new PgpException(102, "No Key specified.");
        DsaKey3 pars = new DsaKey3();
        exportParameters(pars, includePrivate);
        strb.setText(CertUtil.dsaToXml(pars, includePrivate));
    }

    /**
     * Has no emptiness check of its own; includePrivate only decides whether x is copied into the
     * DsaKey3 handed to CertUtil.toPkcs8Dsa.
     */
    public void encodeKeyBlob(boolean includePrivate, TextBuffer3 strb)
    {
        DsaKey3 pars = new DsaKey3();
        exportParameters(pars, includePrivate);
        strb.setText(CertUtil.toPkcs8Dsa(pars));
    }

    /**
     * Looks only at the start of the trimmed text. A private key must begin with "-----BEGIN DSA
     * PRIVATE" or "-----BEGIN PRIVATE", or begin with "<DSAKeyValue>" and contain "<X>" or "<x>"
     * after position 0. A public key may begin with "-----BEGIN DSA" (which a private header also
     * matches), "-----BEGIN PUBLIC" or "<DSAKeyValue>". Any other text throws PgpException 122.
     */
    private void checkKeyFormat(String keyString, boolean includePrivate)
    {
        boolean bval = false;
        TextBuffer3 ss = new TextBuffer3();
        ss.setText(keyString);
        ss.trim();
        if (includePrivate)
        {
            String t1 = "-----BEGIN DSA PRIVATE";
            String t2 = "-----BEGIN PRIVATE";
            String t3 = "<DSAKeyValue>";
            bval = ss.startsWith(t1) || ss.startsWith(t2);
            if (!bval && ss.startsWith(t3))
            {
                bval = ss.indexOf("<X>") > 0 || ss.indexOf("<x>") > 0;
            }
        }
        else
        {
            String t1 = "-----BEGIN DSA";
            String t2 = "-----BEGIN PUBLIC";
            String t3 = "<DSAKeyValue>";
            bval = ss.startsWith(t1) || ss.startsWith(t2);
            if (!bval && ss.startsWith(t3))
            {
                bval = true;
            }
        }
        if (!bval)
        {
            throw new PgpException(122, "The specified key is invalid.");
        }
    }

    public static void writeDer(DsaKey3 key, TextBuffer3 outputBuffer)
    {
        outputBuffer.appendText(CertUtil.toPemDsa(key));
    }

    public static DsaKey3 decodeKeyString(String keyString)
    {
        return (DsaKey3)CertUtil.toDsaKeyHolder(new CertificateRecord(7, keyString, "", "*"));
    }
}
