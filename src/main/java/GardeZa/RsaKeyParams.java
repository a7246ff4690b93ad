/*
 * Holds RSA key components in separate byte buffers and converts them to and from text key
 * formats. Export picks a writer by keyFormat: 0 appends PEM through encodeParamsInto, 2 writes
 * SPKI PEM, and any other value writes XML through encodeKey. Import first checks the text's
 * opening marker with validateKey, then sends non-PEM text to importKey and PEM text to
 * loadKeyString. Both directions pass through an EncryptedKeyParts, filled by storeParams or read
 * by loadParams, where the entireKey or includePrivate flag decides whether the private components
 * are copied. reset clears all buffers for reuse, and clone gives the copy its own buffers.
 */
package GardeZa;

public class RsaKeyParams extends MimeBodyBase {
    /**
     * The public components; storeParams copies them out only when non-empty.
     */
    private ByteBuffer2 exponent = new ByteBuffer2();

    private ByteBuffer2 modulus = new ByteBuffer2();

    // Private key parameters.
    private ByteBuffer2 q = new ByteBuffer2();

    private ByteBuffer2 dp = new ByteBuffer2();

    private ByteBuffer2 dq = new ByteBuffer2();

    private ByteBuffer2 inverseQ = new ByteBuffer2();

    private ByteBuffer2 d = new ByteBuffer2();

    private ByteBuffer2 p = new ByteBuffer2();

    /**
     * Scratch output buffers for the export methods, cleared before each write and then read back
     * as the returned string.
     */
    private ByteBuffer2 publicKeyBuffer = new ByteBuffer2();

    private ByteBuffer2 privateKeyBuffer = new ByteBuffer2();

    /**
     * Chooses the export writer: 0 (the default), 2, or anything else for XML.
     */
    private int keyFormat;

    public RsaKeyParams() {
        reset();
        keyFormat = 0;
    }

    /**
     * Writes the buffers directly with set, bypassing the null and range handling that the setX
     * methods get from setComponent.
     */
    public RsaKeyParams(byte[] modulus, byte[] exponent) {
        this();
        this.modulus.set(modulus);
        this.exponent.set(exponent);
    }

    /**
     * Leaves exponent and d empty; isIncomplete still treats the result as complete because p is
     * set.
     */
    public RsaKeyParams(byte[] modulus, byte[] p, byte[] q, byte[] dp, byte[] dq,
                       byte[] inverseq) {
        this();
        this.modulus.set(modulus);
        this.p.set(p);
        this.q.set(q);
        this.dp.set(dp);
        this.dq.set(dq);
        this.inverseQ.set(inverseq);
    }

    public byte[] getExponent() {
        return getBytes(exponent);
    }

    public void setExponent(byte[] value) {
        // Each setter passes the whole array; null or a zero-length array clears the component
        // instead of storing it.
        setComponent(exponent, value, 0, value == null ? 0 : value.length);
    }

    public byte[] getModulus() {
        return getBytes(modulus);
    }

    public void setModulus(byte[] value) {
        setComponent(modulus, value, 0, value == null ? 0 : value.length);
    }

    public byte[] getDP() {
        return getBytes(dp);
    }

    public void setDP(byte[] value) {
        setComponent(dp, value, 0, value == null ? 0 : value.length);
    }

    public byte[] getQ() {
        return getBytes(q);
    }

    public void setQ(byte[] value) {
        setComponent(q, value, 0, value == null ? 0 : value.length);
    }

    public byte[] getDQ() {
        return getBytes(dq);
    }

    public void setDQ(byte[] value) {
        setComponent(dq, value, 0, value == null ? 0 : value.length);
    }

    public byte[] getInverseQ() {
        return getBytes(inverseQ);
    }

    public void setInverseQ(byte[] value) {
        setComponent(inverseQ, value, 0, value == null ? 0 : value.length);
    }

    public byte[] getD() {
        return getBytes(d);
    }

    public void setD(byte[] value) {
        setComponent(d, value, 0, value == null ? 0 : value.length);
    }

    public byte[] getP() {
        return getBytes(p);
    }

    public void setP(byte[] value) {
        setComponent(p, value, 0, value == null ? 0 : value.length);
    }

    public int getKeyFormat() {
        return keyFormat;
    }

    public void setKeyFormat(int keyFormat) {
        this.keyFormat = keyFormat;
    }

    // =======================================================
    // Encode/decode key parameters.

    // If isEmpty, then this returns an empty string.
    public String exportPublicKey() {
        String keyString = "";
        if (!isEmpty()) {
            // Required because writeKey appends rather than replaces; without the clear a second
            // export would return both keys joined together.
            publicKeyBuffer.clear();
            // choose the writer by key format
            if (keyFormat == 0) {
                // For example keyFormat 1 falls through to encodeKey and yields XML.
                writeKey(false, publicKeyBuffer);
            } else if (keyFormat == 2) {
                writePkcs8Key(false, publicKeyBuffer);
            } else {
                encodeKey(false, publicKeyBuffer);
            }

            keyString = publicKeyBuffer.asString();
        }

        return keyString;
    }

    // An empty key string is ignored.
    public void importPublicKey(String keyData) {
        if (keyData == null || keyData.length() <= 0) {
            return;
        } else {
            // validateKey throws before any component is touched, so rejected text leaves the
            // current key intact; a public import leaves any private components already held
            // unchanged.
            validateKey(keyData, false);
            if (CodecUtil2.isNotPem(keyData)) {
                importKey(keyData, false);
            } else {
                loadKeyString(keyData, false);
            }
        }
    }

    // If isIncomplete, then this returns an empty string.
    public String exportPrivateKey() {
        String keyString;
        keyString = "";
        if (!isIncomplete()) {
            // The key is valid.
            privateKeyBuffer.clear();
            // Same writer choice as exportPublicKey, but with the private components included.
            if (keyFormat == 0) {
                writeKey(true, privateKeyBuffer);
            } else if (keyFormat == 2) {
                writePkcs8Key(true, privateKeyBuffer);
            } else {
                encodeKey(true, privateKeyBuffer);
            }

            keyString = privateKeyBuffer.asString();
        } // else The key is incomplete.

        return keyString;
    }

    // An empty key string is ignored.
    public void importPrivateKey(String keyData) {
        if (keyData == null || keyData.length() <= 0) {
            return;
        } else {
            // Private import demands a private-key PEM marker, or XML that contains a D element.
            validateKey(keyData, true);
            if (CodecUtil2.isNotPem(keyData)) {
                importKey(keyData, true);
            } else {
                loadKeyString(keyData, true);
            }
        }
    }

    // =======================================================

    // The following methods are for interacting with a lower level
    // structure called a KeyBean.
    // parameter "entireKey" specifies that all the key parameters must be loaded
    // from the key structure, otherwise it will only load the public part of the key.
    public void loadParams(EncryptedKeyParts key) {
        // Loads all components, public and private.
        loadParams(key, true);
    }

    // parameter "entireKey" specifies that all the key parameters must be loaded
    // from the key structure, otherwise it will only load the public part of the key.
    public void loadParams(EncryptedKeyParts key, boolean entireKey) {
        // This contains straight byte arrays.
        // First set the public parameters exponent and modulus
        setExponent(key.publicExponent);
        setModulus(key.modulus);

        // Then set the private parameters
        if (entireKey) {
            // A null field in the structure reaches setComponent as null and clears the matching
            // component, so missing parts do not keep old values.
            setP(key.prime1);
            setQ(key.prime2);
            setDP(key.exponent1);
            setDQ(key.exponent2);
            setInverseQ(key.coefficient);
            setD(key.privateExponent);
        }
    }

    public void storeParams(EncryptedKeyParts key) {
        storeParams(key, true);
    }

    /**
     * Only non-empty components overwrite fields of the structure, so values already in it are
     * kept for the parts this object lacks.
     */
    public void storeParams(EncryptedKeyParts key, boolean entireKey) {
        if (exponent.length() > 0) {
            key.publicExponent = getExponent();
        }
        if (modulus.length() > 0) {
            key.modulus = getModulus();
        }

        // store the private parameters
        if (entireKey) {
            if (p.length() > 0) {
                key.prime1 = getP();
            }
            if (q.length() > 0) {
                key.prime2 = getQ();
            }
            if (dp.length() > 0) {
                key.exponent1 = getDP();
            }
            if (dq.length() > 0) {
                key.exponent2 = getDQ();
            }
            if (inverseQ.length() > 0) {
                key.coefficient = getInverseQ();
            }
            if (d.length() > 0) {
                key.privateExponent = getD();
            }
        }
        // Runs on the whole structure whether or not the private parts were copied.
        KeyUtil.padRsaParams(key);
    }

    // Reset to an "empty" state so I can reuse the object.
    public void reset() {
        exponent.clear();
        modulus.clear();
        q.clear();
        dp.clear();
        dq.clear();
        inverseQ.clear();
        d.clear();
        p.clear();
        publicKeyBuffer.clear();
        privateKeyBuffer.clear();
    }

    /**
     * True only when all eight components are empty; the two export buffers are not considered.
     */
    public boolean isEmpty() {
        if (modulus.length() <= 0 && exponent.length() <= 0 && q.length() <= 0 && dp.length() <= 0
                && dq.length() <= 0 && inverseQ.length() <= 0 && d.length() <= 0
                && p.length() <= 0
                ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Example: with p empty and q, dp, dq and inverseQ all set, the key counts as complete; with p
     * empty and dq missing it is incomplete; any non-empty key with p set counts as complete.
     */
    public boolean isIncomplete() {
        if (isEmpty()
                || (p.length() <= 0
                && (q.length() <= 0
                || dp.length() <= 0
                || dq.length() <= 0
                || inverseQ.length() <= 0))) {
            return true;
        } else {
            return false;
        }
    }

    // =======================================================

    private byte[] getBytes(ByteBuffer2 component) {
        return component.toBytes();
    }

    /**
     * Setters always pass start 0 and the full length, so the range check cannot fail from them;
     * for a 4-byte array, start 1 with length 4 would throw code 105.
     */
    private void setComponent(ByteBuffer2 component, byte[] bytes, int start, int length) {
        if (bytes == null || length <= 0) {
            component.clear();
        } else {
            if ((start + length) > bytes.length) {
                throw new CodedException2(105, "RSA key parameters incorrect.");
            }
            component.set(ByteUtil2.subArray(bytes, start, length));
        }
    }

    /**
     * Builds a fresh structure so that no earlier values leak into the output, then appends its
     * PEM text to the target buffer.
     */
    private void writeKey(boolean includePrivate, ByteBuffer2 keyString) {
        EncryptedKeyParts keyParams = new EncryptedKeyParts();
        storeParams(keyParams, includePrivate);
        RsaKeyParams.encodeParamsInto(keyParams, keyString);
    }

    /**
     * Parses the text through parseKeyParams; includePrivate then decides whether private
     * components are loaded from the result.
     */
    private void loadKeyString(String keyData, boolean includePrivate) {
        ByteBuffer2 keyStream = new ByteBuffer2();
        keyStream.set(keyData);
        if (keyStream.length() > 0) {
            EncryptedKeyParts keyStruct = RsaKeyParams.parseKeyParams(keyData);
            this.loadParams(keyStruct, includePrivate);
        }
    }

    /**
     * Public so callers can get XML directly; throws code 102 on an empty key and replaces, rather
     * than appends to, the target's content.
     */
    public void encodeKey(boolean includePrivate, ByteBuffer2 xmlKey) {
        if (isEmpty()) {
            throw new CodedException2(102, "No Key specified.");
        }

        EncryptedKeyParts keyBean = new EncryptedKeyParts();
        storeParams(keyBean, includePrivate);
        xmlKey.set(KeyUtil.rsaToXml(keyBean, includePrivate));
    }
// ========================================================

    public void importKey(String keyData, boolean includePrivate) {
        // Used for text that CodecUtil2.isNotPem reports as not PEM; the parsed key bean is loaded
        // as an EncryptedKeyParts.
        CertificateWrapper kb = new CertificateWrapper(17, keyData, "", "*");

        loadParams((EncryptedKeyParts) KeyUtil.toKeyBean(kb), includePrivate);
    }

    private void writePkcs8Key(boolean includePrivate, ByteBuffer2 keyString) {
        EncryptedKeyParts keyBean;
        keyBean = new EncryptedKeyParts();
        storeParams(keyBean, includePrivate);
        keyString.set(KeyUtil.rsaKeyToSpkiPem(keyBean));
    }

    /**
     * Checks a trimmed copy, so leading whitespace is allowed. For example
     * "<RSAKeyValue><Modulus>…</Modulus></RSAKeyValue>" passes as public but fails as private,
     * since it lacks a D element; "-----BEGIN RSA" also admits private-key PEM as public input.
     */
    private void validateKey(String keyString, boolean includePrivate) {
        ByteBuffer2 keyData = new ByteBuffer2();
        keyData.set(keyString);
        keyData.trim();

        boolean isValid = false;
        if (includePrivate) {
            if (keyData.startsWith("-----BEGIN RSA PRIVATE")
                    || keyData.startsWith("-----BEGIN PRIVATE")) {
                isValid = true;
            }
            if (!isValid && keyData.startsWith("<RSAKeyValue>")) {
                isValid = (keyData.indexOf("<D>") > 0 || keyData
                        .indexOf("<d>") > 0);
            }
        } else {
            if (keyData.startsWith("-----BEGIN RSA")
                    || keyData.startsWith("-----BEGIN PUBLIC")
                    || keyData.startsWith("<RSAKeyValue>")) {
                isValid = true;
            }
        }

        if (!isValid) {
            throw new CodedException2(122, "The specified key is invalid.");
        }
    }

    // ========================================================

    public static void encodeParamsInto(EncryptedKeyParts key, ByteBuffer2 keyString) {
        // Appends, so the caller must clear the buffer first if it should hold only this key.
        keyString.append(KeyUtil.rsaKeyToPem(key));
    }

    /**
     * Static PEM parser shared by loadKeyString; the returned bean is cast to EncryptedKeyParts.
     */
    public static EncryptedKeyParts parseKeyParams(String keyString) {
        CertificateWrapper kb = new CertificateWrapper(7, keyString, "", "*");
        return (EncryptedKeyParts) KeyUtil.toKeyBean(kb);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies only the references, so each buffer is replaced with a fresh copy;
        // otherwise a reset or set on one object would change the other.
        RsaKeyParams copy = (RsaKeyParams) super.clone();
        copy.exponent = copyBuffer(exponent);
        copy.modulus = copyBuffer(modulus);
        copy.q = copyBuffer(q);
        copy.dp = copyBuffer(dp);
        copy.dq = copyBuffer(dq);
        copy.inverseQ = copyBuffer(inverseQ);
        copy.d = copyBuffer(d);
        copy.p = copyBuffer(p);
        copy.publicKeyBuffer = copyBuffer(publicKeyBuffer);
        copy.privateKeyBuffer = copyBuffer(privateKeyBuffer);
        return copy;
    }

    /**
     * An empty source yields a new empty buffer rather than a shared one.
     */
    private static ByteBuffer2 copyBuffer(ByteBuffer2 source) {
        ByteBuffer2 target = new ByteBuffer2();
        if (source.length() > 0) {
            target.set(source.toBytes());
        }
        return target;
    }
}  /* RsaKeyParams */
