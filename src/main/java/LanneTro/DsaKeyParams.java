/*
 * Holds DSA key parameters (prime, subprime, base, public value and private value) as byte
 * buffers, moved in and out through byte arrays or a DsaKeyData2. Every setter goes through
 * setBytes, which clears the buffer for null or empty input and otherwise stores a slice of the
 * array. The getters return each buffer's toBytes() result. loadFrom fills all buffers from the
 * data fields and then passes each one to CodecUtil.trimLeadingZeros. storeTo writes only the
 * non-empty buffers back and then calls CertificateKeyUtil.normalizeDsaKey on the target.
 */
package LanneTro;

/**
 * DSA key parameters - contain the prime, subprime, base, public and private values.
 */
public class DsaKeyParams extends AbstractSettings {
    private TextBuilder prime = new TextBuilder();
    private TextBuilder subprime = new TextBuilder();
    private TextBuilder base = new TextBuilder();
    private TextBuilder publicValue = new TextBuilder();
    private TextBuilder privateValue = new TextBuilder();
    private TextBuilder seedBuffer = new TextBuilder();
    private TextBuilder scratchBuffer = new TextBuilder();
    private int version;

    /**
     * reset() runs before anything else, so a new object starts with all seven buffers cleared,
     * isEmpty() true, and version 0.
     */
    public DsaKeyParams() {
        reset();
        version = 0;
    }

    public byte[] getBase() {
        return readBytes(base);
    }

    public void setBase(byte[] value) {
        // A null array gives a length of 0, which setBytes treats as a request to clear the
        // buffer, not as an error.
        setBytes(base, value, 0, value == null ? 0 : value.length);
    }

    public byte[] getPrime() {
        return readBytes(prime);
    }

    public void setPrime(byte[] value) {
        setBytes(prime, value, 0, value == null ? 0 : value.length);
    }

    public byte[] getSubprime() {
        return readBytes(subprime);
    }

    public void setSubprime(byte[] value) {
        setBytes(subprime, value, 0, value == null ? 0 : value.length);
    }

    public byte[] getPrivateValue() {
        return readBytes(privateValue);
    }

    public void setPrivateValue(byte[] value) {
        setBytes(privateValue, value, 0, value == null ? 0 : value.length);
    }

    public byte[] getPublicValue() {
        return readBytes(publicValue);
    }

    public void setPublicValue(byte[] value) {
        setBytes(publicValue, value, 0, value == null ? 0 : value.length);
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void loadFrom(DsaKeyData2 data) {
        loadFrom(data, true);
    }

    /**
     * With wantPrivate false, privateValue is neither set nor cleared, so any earlier private
     * value stays; the trim below still runs on it.
     */
    public void loadFrom(DsaKeyData2 data, boolean wantPrivate) {
        setPrime(data.p);
        setSubprime(data.q);
        setBase(data.g);
        setPublicValue(data.y);

        if (wantPrivate) {
            setPrivateValue(data.x);
        }

        // Trimming runs only after all five setters have finished, so every buffer is passed to
        // trimLeadingZeros whether or not it was just set.
        CodecUtil.trimLeadingZeros(prime);
        CodecUtil.trimLeadingZeros(subprime);
        CodecUtil.trimLeadingZeros(base);
        CodecUtil.trimLeadingZeros(publicValue);
        CodecUtil.trimLeadingZeros(privateValue);
    }

    public void storeTo(DsaKeyData2 data) {
        storeTo(data, true);
    }

    /**
     * Only non-empty buffers overwrite fields of data; empty ones leave the existing field as it
     * was, so storing into a filled DsaKeyData2 merges rather than replaces.
     */
    public void storeTo(DsaKeyData2 data, boolean wantPrivate) {
        if (prime.size() > 0) {
            data.p = getPrime();
        }

        if (subprime.size() > 0) {
            data.q = getSubprime();
        }

        if (base.size() > 0) {
            data.g = getBase();
        }

        if (publicValue.size() > 0) {
            data.y = getPublicValue();
        }

        if (wantPrivate && privateValue.size() > 0) {
            data.x = getPrivateValue();
        }

        CertificateKeyUtil.normalizeDsaKey(data);
    }

    public void reset() {
        prime.clear();
        subprime.clear();
        base.clear();
        publicValue.clear();
        privateValue.clear();
        seedBuffer.clear();
        scratchBuffer.clear();
    }

    /**
     * @return True if none of the key parameters is set
     */
    public boolean isEmpty() {
        // seedBuffer and scratchBuffer are not checked, so the object counts as empty even when
        // one of them holds bytes.
        if (prime.size() <= 0 && subprime.size() <= 0 && base.size() <= 0 && publicValue.size() <= 0 && privateValue.size() <= 0)
            return true;
        else
            return false;
    }

    public Object clone() throws CloneNotSupportedException {
        // Each buffer is copied, so a clone shares no TextBuilder buffer with the original.
        DsaKeyParams copy = (DsaKeyParams) super.clone();
        copy.prime = copyOf(prime);
        copy.subprime = copyOf(subprime);
        copy.base = copyOf(base);
        copy.publicValue = copyOf(publicValue);
        copy.privateValue = copyOf(privateValue);
        copy.seedBuffer = copyOf(seedBuffer);
        copy.scratchBuffer = copyOf(scratchBuffer);
        return copy;
    }

    /**
     * A new TextBuilder is filled through getText/setText, so the clone gets its own buffer object
     * rather than the original's reference.
     */
    private TextBuilder copyOf(TextBuilder buffer) {
        TextBuilder copy = new TextBuilder();
        copy.setText(buffer.getText());
        return copy;
    }

    private byte[] readBytes(TextBuilder buffer) {
        return buffer.toBytes();
    }

    /**
     * For null input or length <= 0 the buffer is cleared; otherwise offset + length must fit in
     * the array or ConfigException 105 is thrown. The public setters pass offset 0 and the full
     * length, for example 0 + 3 against a 3-byte array, so from them the check does not throw.
     */
    private void setBytes(TextBuilder buffer, byte[] value, int offset, int length) {
        if (value == null || length <= 0) {
            buffer.clear();
        } else {
            if (offset + length > value.length) {
                throw new ConfigException(105, "DSA key parameters incorrect.");
            }

            buffer.set(ByteUtils2.slice(value, offset, length));
        }
    }
}
