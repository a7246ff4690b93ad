/*
 * Holds an OpenPGP public-key packet (tag 6) and converts between its fields and the packet body.
 * parseBody reads the version, the creation time, a two-byte expiry for versions 2 and 3, the
 * algorithm byte and that algorithm's MPIs; encodeBody writes them back in the same order. Getters
 * call parse() before reading a field and setters call beginWrite() after changing one, so new
 * accessors must follow the same pattern. Key data moves in and out as SignerParams, DsaKey3 or
 * ElGamalKey2, and the fingerprint is cached in encodedBody.
 */
package LanneTro;

class SoaRecord extends Record {

    private int version;
    private long creationTime;
    /**
     * Cached fingerprint digest, filled by writeFingerprint and reused while the packet is not
     * being rewritten.
     */
    private TextBuffer2 encodedBody = new TextBuffer2();
    private int expireDays;
    protected byte algorithm;
    protected TextBuffer2 modulus = new TextBuffer2();
    protected TextBuffer2 publicExponent = new TextBuffer2();
    protected TextBuffer2 prime = new TextBuffer2();
    protected TextBuffer2 primeQ = new TextBuffer2();
    protected TextBuffer2 generator = new TextBuffer2();
    protected TextBuffer2 publicValue = new TextBuffer2();

    /**
     * Defaults describe a fresh version 4 key with algorithm 1, created now, with expireDays 0.
     */
    public SoaRecord() {
        setTag(6);
        this.version = 4;
        this.creationTime = PgpUtil.now();
        this.algorithm = 1;
        this.expireDays = 0;
    }

    public int getVersion() {
        parse();
        return this.version;
    }

    /**
     * Rejects versions other than 2, 3 and 4 before storing; versions 3 and below also switch the
     * packet to the old header format through setNewFormat(false).
     */
    public void setVersion(int value) {
        if (this.version != value) {
            checkVersion(value);
            this.version = value;
            if (this.version <= 3) {
                this.setNewFormat(false);
            }
            this.beginWrite();
        }
    }

    public long getCreationTime() {
        parse();
        return this.creationTime;
    }

    public int getExpireDays() {
        parse();
        return this.expireDays;
    }

    /**
     * Only versions 2 and 3 encode this field, so for version 4 the value is kept but never
     * written.
     */
    public void setExpireDays(int value) {
        if (this.expireDays != value) {
            this.expireDays = value;
            this.beginWrite();
        }
    }

    public byte getAlgorithm() {
        parse();
        return this.algorithm;
    }

    public void setAlgorithm(byte value) {
        if (this.algorithm != value) {
            this.algorithm = value;
            this.beginWrite();
        }
    }

    /**
     * Counts whole bytes after skipping the leading zero bytes of the modulus, or of the prime
     * when there is no modulus. Example: a 129-byte modulus starting with one zero byte gives 128
     * * 8 = 1024; leading zero bits inside the first nonzero byte are still counted.
     */
    public int getBitLength() {
        parse();
        if (this.modulus.length() > 0 || this.prime.length() > 0) {
            TextBuffer2 todo = this.modulus.length() > 0 ? this.modulus : this.prime;
            int i = 0;
            while (todo.getBuffer()[i] == 0)
                i++;
            return (todo.length() - i) * 8;
        }

        return 0;
    }

    public byte[] getModulus() {
        parse();
        return this.modulus.getBuffer();
    }

    public int getModulusLength() {
        parse();
        return this.modulus.length();
    }

    /**
     * Setters store len bytes of buf and mark the packet for rewriting; they do not check that the
     * field belongs to the current algorithm.
     */
    public void setModulus(byte[] buf, int len) {
        this.modulus.set(buf, len);
        this.beginWrite();
    }

    public byte[] getPublicExponent() {
        parse();
        return this.publicExponent.getBuffer();
    }

    public int getPublicExponentLength() {
        parse();
        return this.publicExponent.length();
    }

    public void setPublicExponent(byte[] buf, int len) {
        this.publicExponent.set(buf, len);
        this.beginWrite();
    }

    public byte[] getPrime() {
        parse();
        return this.prime.getBuffer();
    }

    public int getPrimeLength() {
        parse();
        return this.prime.length();
    }

    public void setPrime(byte[] buf, int len) {
        this.prime.set(buf, len);
        this.beginWrite();
    }

    public byte[] getPrimeQ() {
        parse();
        return this.primeQ.getBuffer();
    }

    public int getPrimeQLength() {
        parse();
        return this.primeQ.length();
    }

    public void setPrimeQ(byte[] buf, int len) {
        this.primeQ.set(buf, len);
        this.beginWrite();
    }

    public byte[] getGenerator() {
        parse();
        return this.generator.getBuffer();
    }

    public int getGeneratorLength() {
        parse();
        return this.generator.length();
    }

    public void setGenerator(byte[] buf, int len) {
        this.generator.set(buf, len);
        this.beginWrite();
    }

    public byte[] getPublicValue() {
        parse();
        return this.publicValue.getBuffer();
    }

    public int getPublicValueLength() {
        parse();
        return this.publicValue.length();
    }

    public void setPublicValue(byte[] buf, int len) {
        this.publicValue.set(buf, len);
        this.beginWrite();
    }

    /**
     * Used as the two-byte length in the version 4 fingerprint prefix and as the number of body
     * bytes hashed.
     */
    @Override
    public int getLength2() {
        return this.getLength();
    }

    /**
     * Algorithms 1 to 3 return modulus and exponent; 17 returns prime, primeQ, generator and
     * public value; 16 returns prime, generator and public value. Any other value throws
     * EncodingException 109 naming the algorithm.
     */
    public Object getKeyData() {
        checkVersion(this.getVersion());
        switch (this.getAlgorithm()) {
        case 1:
        case 2:
        case 3: {
            SignerParams sp = new SignerParams();
            sp.n = this.getModulus();
            sp.e = this.getPublicExponent();
            return sp;
        }

        case 17: {
            DsaKey3 dp = new DsaKey3();
            dp.y = this.getPublicValue();
            dp.p = this.getPrime();
            dp.g = this.getGenerator();
            dp.q = this.getPrimeQ();
            return dp;
        }

        case 16: {
            ElGamalKey2 esp = new ElGamalKey2();
            esp.p = this.getPrime();
            esp.g = this.getGenerator();
            esp.y = this.getPublicValue();
            return esp;
        }

        default:
            TextBuffer2 tb = new TextBuffer2();
            tb.set("Unsupport public-key algorithms: ");
            tb.append(PgpUtil.publicKeyAlgorithmName(this.getAlgorithm()));

            throw new EncodingException(109, tb.getString());
        }
    }

    /**
     * Chooses the algorithm from the object's type, so a SignerParams always sets algorithm 1 even
     * if the packet held 2 or 3; any other type throws EncodingException 109.
     */
    public void setKeyData(Object value) {
        if (value instanceof SignerParams) {
            SignerParams sp = (SignerParams) value;

            // Remove all leading zeros
            while (sp.n[0] == 0) {
                // Each pass copies all but the first byte, and the trimmed array replaces sp.n on
                // the caller's object.
                byte[] b = new byte[sp.n.length - 1];
                ArrayUtil.copy(sp.n, 1, b, 0, b.length);
                sp.n = b;
            }

            this.setModulus(sp.n, sp.n.length);
            this.setPublicExponent(sp.e, sp.e.length);
            this.setAlgorithm((byte) 1);
        } else if (value instanceof DsaKey3) {
            DsaKey3 dp = (DsaKey3) value;
            this.setPublicValue(dp.y, dp.y.length);
            this.setPrime(dp.p, dp.p.length);
            this.setGenerator(dp.g, dp.g.length);
            this.setPrimeQ(dp.q, dp.q.length);
            this.setAlgorithm((byte) 17);
        } else if (value instanceof ElGamalKey2) {
            ElGamalKey2 esp = (ElGamalKey2) value;
            this.setPrime(esp.p, esp.p.length);
            this.setGenerator(esp.g, esp.g.length);
            this.setPublicValue(esp.y, esp.y.length);
            this.setAlgorithm((byte) 16);
        } else {
            TextBuffer2 tb = new TextBuffer2();
            tb.set("Unsupport public-key algorithms: ");
            tb.append(PgpUtil.publicKeyAlgorithmName(this.getAlgorithm()));

            throw new EncodingException(109, tb.getString());
        }
    }

    /**
     * Version 4 takes the last 8 bytes of the fingerprint; versions 2 and 3 take the last 8 bytes
     * of the modulus. The bytes are appended to keyId rather than replacing its content.
     */
    public void writeKeyId(TextBuffer2 keyId) {
        checkVersion(this.getVersion());
        TextBuffer2 fp = new TextBuffer2();
        if (this.getVersion() == 4) {
            this.writeFingerprint(fp);
            // Drops all but the last 8 bytes, so a digest of n bytes loses n - 8.
            fp.removeLeading(fp.length() - 8);
            keyId.append(fp.getBuffer(), 8);
        } else {
            this.parse();
            keyId.append(this.modulus.bytesFrom(this.modulus.length() - 8), 8);
        }
    }

    /**
     * Recomputes the digest only when the cache is empty or isWriting() is true, then copies the
     * cached bytes into fp, replacing its content.
     */
    public void writeFingerprint(TextBuffer2 fp) throws EncodingException {
        checkVersion(this.getVersion());

        // Reuse the cached fingerprint unless it is empty or the packet is being rewritten
        if (this.encodedBody.length() <= 0 || this.isWriting()) {

            TextBuffer2 tb = new TextBuffer2();
            if (this.getVersion() == 4) {
                // Version 4 hashes the byte 0x99 and a two-byte body length before the body from
                // getBytes(); versions 2 and 3 hash only the modulus and exponent bytes.
                tb.append((byte) 0x99);
                this.writeUnsigned(tb, this.getLength2(), 2);
            }

            try {
                // Digest id 2 is used for version 4 and id 1 for the others; a CryptoException2 is
                // rethrown wrapped in an EncodingException.
                Digest md = PgpUtil.createDigest(this.getVersion() == 4 ? 2 : 1);
                if (this.getVersion() == 4)
                    tb.append(this.getBytes(), this.getLength2());
                else if (this.getVersion() == 2 || this.getVersion() == 3) {
                    tb.append(this.getModulus(), this.getModulusLength());
                    tb.append(this.getPublicExponent(), this.getPublicExponentLength());
                }

                PgpUtil.updateDigest(md, tb.getBuffer(), tb.length());
                this.encodedBody.clear();
                PgpUtil.appendDigest(md, this.encodedBody);
            } catch (CryptoException2 ee) {
                throw new EncodingException(ee);
            }
        }
        fp.set(this.encodedBody.getBuffer(), this.encodedBody.length());
    }

    /**
     * Accepts only 2, 3 and 4; any other value throws EncodingException 108 with the version in
     * its message.
     */
    private void checkVersion(int version) {
        if (version != 2 && version != 3 && version != 4) {
            TextBuffer2 tb = new TextBuffer2();
            tb.set("Do not support version ");
            tb.append(version);
            tb.append(" public key or public-subkey packet");

            throw new EncodingException(108, tb.getString());
        }
    }

    @Override
    protected void encodeBody(TextBuffer2 tb) throws EncodingException {
        this.checkVersion(this.version);
        this.writeUnsigned(tb, this.version, 1);
        this.writeTime(tb, this.creationTime);
        if (this.version == 2 || this.version == 3)
            this.writeUnsigned(tb, this.expireDays, 2);
        this.writeUnsigned(tb, this.algorithm, 1);

        switch (this.algorithm) {
        case 1:
        case 2:
        case 3:
            this.writeMpiBytes(tb, this.modulus.getBuffer(), this.modulus.length());
            this.writeMpiBytes(tb, this.publicExponent.getBuffer(), this.publicExponent.length());
            break;

        case 16:
            this.writeMpiBytes(tb, this.prime.getBuffer(), this.prime.length());
            this.writeMpiBytes(tb, this.generator.getBuffer(), this.generator.length());
            this.writeMpiBytes(tb, this.publicValue.getBuffer(), this.publicValue.length());
            break;

        case 17:
            this.writeMpiBytes(tb, this.prime.getBuffer(), this.prime.length());
            this.writeMpiBytes(tb, this.primeQ.getBuffer(), this.primeQ.length());
            this.writeMpiBytes(tb, this.generator.getBuffer(), this.generator.length());
            this.writeMpiBytes(tb, this.publicValue.getBuffer(), this.publicValue.length());
            break;

        default:
            TextBuffer2 tb2 = new TextBuffer2();
            tb2.append("Unsupport public-key algorithms: ");
            tb2.append(PgpUtil.publicKeyAlgorithmName(this.algorithm));

            throw new EncodingException(109, tb2.getString());
        }

    }

    @Override
    protected void parseBody() throws EncodingException {
        this.version = this.readUnsigned(1);
        this.checkVersion(this.version);
        this.creationTime = this.readTime();
        // The read side takes expiry days for version 2 and 3, the same versions encodeBody
        // writes it for.
        if (this.version == 2 || this.version == 3) {
            this.expireDays = this.readUnsigned(2);
        }
        this.algorithm = (byte) this.readUnsigned(1);

        switch (this.algorithm) {
        case 1:
        case 2:
        case 3:
            this.modulus.clear();
            this.publicExponent.clear();
            this.writeMpi(this.modulus);
            this.writeMpi(this.publicExponent);
            break;

        case 16:
            this.prime.clear();
            this.generator.clear();
            this.publicValue.clear();
            this.writeMpi(this.prime);
            this.writeMpi(this.generator);
            this.writeMpi(this.publicValue);
            break;

        case 17:
            this.prime.clear();
            this.primeQ.clear();
            this.generator.clear();
            this.publicValue.clear();
            this.writeMpi(this.prime);
            this.writeMpi(this.primeQ);
            this.writeMpi(this.generator);
            this.writeMpi(this.publicValue);
            break;
        }
    }

    @Override
    public String toString() {
        // Its return value is ignored; the lines below append to the inherited textBuffer and
        // return its contents.
        super.toString();

        textBuffer.append("\r\n\tKeyId: ");
        TextBuffer2 tb = new TextBuffer2();
        // Computing the key ID and fingerprint here can refill the cached fingerprint as a side
        // effect.
        this.writeKeyId(tb);
        PgpUtil.appendHex(tb.getBuffer(), tb.length(), textBuffer);

        textBuffer.append("\r\n\tFingerPrint: ");
        tb.clear();
        this.writeFingerprint(tb);
        PgpUtil.appendHex(tb.getBuffer(), tb.length(), textBuffer);

        textBuffer.append("\r\n\tVersion: ");
        textBuffer.append(this.getVersion());
        textBuffer.append("\r\n\tCreated Time: ");
        PgpUtil.formatTime(this.getCreationTime(), "dd-MMM-yyyy HH:mm:ss", textBuffer);
        if (this.getVersion() == 2 || this.getVersion() == 3) {
            textBuffer.append("\r\n\tExpire Days: ");
            textBuffer.append(this.getExpireDays());
        }
        textBuffer.append("\r\n\tAlgorithm: ");
        textBuffer.append(PgpUtil.publicKeyAlgorithmName(this.getAlgorithm()));

        // Unknown algorithms print a marker line instead of throwing, unlike getKeyData and
        // encodeBody.
        switch (this.getAlgorithm()) {
        case 1:
        case 2:
        case 3:
            textBuffer.append("\r\n\tn: ");
            PgpUtil.appendHex(this.getModulus(), this.getModulusLength(), textBuffer);
            textBuffer.append("\r\n\te: ");
            PgpUtil.appendHex(this.getPublicExponent(), this.getPublicExponentLength(), textBuffer);
            break;

        case 17:
            textBuffer.append("\r\n\tp: ");
            PgpUtil.appendHex(this.getPrime(), this.getPrimeLength(), textBuffer);
            textBuffer.append("\r\n\tq: ");
            PgpUtil.appendHex(this.getPrimeQ(), this.getPrimeQLength(), textBuffer);
            textBuffer.append("\r\n\tg: ");
            PgpUtil.appendHex(this.getGenerator(), this.getGeneratorLength(), textBuffer);
            textBuffer.append("\r\n\ty: ");
            PgpUtil.appendHex(this.getPublicValue(), this.getPublicValueLength(), textBuffer);
            break;

        case 16:
            textBuffer.append("\r\n\tp: ");
            PgpUtil.appendHex(this.getPrime(), this.getPrimeLength(), textBuffer);
            textBuffer.append("\r\n\tg: ");
            PgpUtil.appendHex(this.getGenerator(), this.getGeneratorLength(), textBuffer);
            textBuffer.append("\r\n\ty: ");
            PgpUtil.appendHex(this.getPublicValue(), this.getPublicValueLength(), textBuffer);
            break;

        default:
            textBuffer.append("\r\n\tUnsupported public-key algorithm!!!");
            break;
        }

        return textBuffer.getString();
    }
}
