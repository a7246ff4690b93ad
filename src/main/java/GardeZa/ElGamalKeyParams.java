/*
 * Holds ElGamal key material (prime, generator, public value and private value) in byte buffers,
 * and moves it to and from raw byte arrays, a KeyParameters record and PEM text. Each byte-array
 * setter goes through setInteger, which clears the field on null or empty input. The PEM exporter
 * writes the values length-prefixed in the order prime, generator, public value, then private
 * value, and the importer reads them back in that same order. publicEncoded and privateEncoded
 * hold the most recent PEM output.
 */
package GardeZa;

public class ElGamalKeyParams extends MimeBodyBase {
    private ByteBuffer2 prime = new ByteBuffer2();
    private ByteBuffer2 generator = new ByteBuffer2();
    private ByteBuffer2 publicValue = new ByteBuffer2();
    private ByteBuffer2 privateValue = new ByteBuffer2();
    private ByteBuffer2 publicEncoded = new ByteBuffer2();
    private ByteBuffer2 privateEncoded = new ByteBuffer2();

    public ElGamalKeyParams() {
    }

    public ElGamalKeyParams(byte[] primeBytes,
        byte[] generatorBytes, byte[] publicBytes) {
        // Starts from cleared buffers, so the private value stays empty and hasNoPrivateKey
        // reports true.
        clearKeys();
        this.prime.setBytes(primeBytes);
        this.generator.setBytes(generatorBytes);
        this.publicValue.setBytes(publicBytes);
    }

    public ElGamalKeyParams(byte[] primeBytes,
        byte[] generatorBytes, byte[] publicBytes,
        byte[] privateBytes) {
        clearKeys();
        this.prime.setBytes(primeBytes);
        this.generator.setBytes(generatorBytes);
        this.publicValue.setBytes(publicBytes);
        this.privateValue.setBytes(privateBytes);
    }

    public byte[] getGenerator() {
        // Returns the stored bytes as they are, with no prefix or sign handling added.
        return encodeInteger(this.generator);
    }

    public void setGenerator(byte[] value) {
        // A null array is treated as length zero, which makes setInteger clear the generator
        // instead of failing.
        setInteger(this.generator, value, 0,
            (value == null) ? 0 : value.length);
    }

    public byte[] getPrime() {
        return encodeInteger(this.prime);
    }

    public void setPrime(byte[] value) {
        setInteger(this.prime, value, 0,
            (value == null) ? 0 : value.length);
    }

    public byte[] getPrivateValue() {
        return encodeInteger(this.privateValue);
    }

    public void setPrivateValue(byte[] value) {
        setInteger(this.privateValue, value, 0,
            (value == null) ? 0 : value.length);
    }

    public byte[] getPublicValue() {
        return encodeInteger(this.publicValue);
    }

    public void setPublicValue(byte[] value) {
        setInteger(this.publicValue, value, 0,
            (value == null) ? 0 : value.length);
    }

    public String getPublicKeyPem() {
        // A key with all four values empty yields an empty string rather than a PEM block of
        // zero-length fields.
        if (isEmpty()) {
            return "";
        }
        this.publicEncoded.clear();
        // The PEM is rebuilt on every call, so it reflects any setter calls made since the last
        // export.
        exportKey(false, this.publicEncoded);
        return this.publicEncoded.getString();
    }

    public void setPublicKeyPem(String pem) {
        // Null or empty text is ignored and leaves the current values unchanged.
        if ((pem == null) || (pem.length() <= 0)) {
            return;
        }
        // The header is checked before any decoding is attempted.
        validatePem(pem, false);
        importKey(pem, false);
    }

    public String getPrivateKeyPem() {
        // Returns text only when the key is non-empty and also holds a private value.
        if (hasNoPrivateKey()) {
            return "";
        }
        this.privateEncoded.clear();
        exportKey(true, this.privateEncoded);
        return this.privateEncoded.getString();
    }

    public void setPrivateKeyPem(String pem) {
        if ((pem == null) || (pem.length() <= 0)) {
            return;
        }
        validatePem(pem, true);
        importKey(pem, true);
    }

    public void setFrom(KeyParameters key) {
        // Each value goes through its setter, so a null member of key clears the matching buffer.
        setPrime(key.modulus);
        setGenerator(key.generator);
        setPublicValue(key.publicValue);
        setPrivateValue(key.privateValue);
    }

    public int copyTo(KeyParameters key) {
        // Copies all four values out; the return value is always 0.
        key.modulus = getPrime();
        key.generator = getGenerator();
        key.publicValue = getPublicValue();
        key.privateValue = getPrivateValue();
        return 0;
    }

    public void clearKeys() {
        this.prime.clear();
        this.generator.clear();
        this.publicValue.clear();
        this.privateValue.clear();
        this.publicEncoded.clear();
        this.privateEncoded.clear();
    }

    public boolean isEmpty() {
        // Only the four key values are checked; the cached PEM buffers do not affect the result.
        if ((this.prime.length() <= 0) && (this.publicValue.length() <= 0) &&
                (this.generator.length() <= 0) && (this.privateValue.length() <= 0)) {
            return true;
        }
        return false;
    }

    public boolean hasNoPrivateKey() {
        boolean bool = true;
        if (!isEmpty() && (this.privateValue.length() > 0)) {
            bool = false;
        }
        return bool;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The clone gets its own buffers, so later setter calls on one object do not change the
        // other.
        ElGamalKeyParams copy = (ElGamalKeyParams) super.clone();
        copy.prime = copyBuffer(this.prime);
        copy.generator = copyBuffer(this.generator);
        copy.publicValue = copyBuffer(this.publicValue);
        copy.privateValue = copyBuffer(this.privateValue);
        copy.publicEncoded = copyBuffer(this.publicEncoded);
        copy.privateEncoded = copyBuffer(this.privateEncoded);
        return copy;
    }

    private static ByteBuffer2 copyBuffer(ByteBuffer2 source) {
        ByteBuffer2 result = new ByteBuffer2();
        // An empty source yields a fresh empty buffer without its bytes being read.
        if (source.length() > 0) {
            result.setBytes(ByteArrays3.subArray(source.getBytes(), 0,
                    source.length()));
        }
        return result;
    }

    private byte[] encodeInteger(ByteBuffer2 value) {
        return value.getBytes();
    }

    private void setInteger(ByteBuffer2 target,
        byte[] data, int offset, int length) {
        // For example, setPrime(new byte[0]) passes length 0, and the prime is emptied.
        if ((data == null) || (length <= 0)) {
            target.clear();
            return;
        }
        // Offset 0 with length 5 on a 4-byte array gives 5 > 4 and throws code 105; the public
        // setters pass offset 0 and the full array length.
        if (offset + length > data.length) {
            throw new CodedException2(105,
                "ElGamal key parameters incorrect.");
        }
        target.setBytes(ByteArrays3.subArray(data, offset,
                length));
    }

    private void exportKey(boolean isPrivate,
        ByteBuffer2 target) {
        ByteBuffer2 buffer = new ByteBuffer2();
        // The write order must match the read order in importKey.
        CodecUtil2.writeLengthPrefixed(buffer, this.prime);
        CodecUtil2.writeLengthPrefixed(buffer, this.generator);
        CodecUtil2.writeLengthPrefixed(buffer, this.publicValue);
        // The public form leaves out the private value.
        if (isPrivate) {
            CodecUtil2.writeLengthPrefixed(buffer, this.privateValue);
        }
        target.clear();
        // The label chooses the PRIVATE or PUBLIC header, and importKey passes the same label to
        // decodePem.
        CodecUtil2.encodePem(buffer.getBytes(), buffer.length(),
            isPrivate ? "ELGAMAL PRIVATE KEY" : "ELGAMAL PUBLIC KEY",
            target);
    }

    private void importKey(String pem, boolean isPrivate) {
        ByteBuffer2 buffer = new ByteBuffer2();
        CodecUtil2.decodePem(pem,
            isPrivate ? "ELGAMAL PRIVATE KEY" : "ELGAMAL PUBLIC KEY",
            buffer);
        // If decoding produced no bytes, the current values are kept.
        if (buffer.length() <= 0) {
            return;
        }
        // Fields are overwritten in place; with a public PEM, privateValue keeps whatever it held
        // before.
        CodecUtil2.readLengthPrefixed(buffer, this.prime);
        CodecUtil2.readLengthPrefixed(buffer, this.generator);
        CodecUtil2.readLengthPrefixed(buffer, this.publicValue);
        if (isPrivate) {
            CodecUtil2.readLengthPrefixed(buffer, this.privateValue);
        }
    }

    private void validatePem(String pem, boolean isPrivate) {
        ByteBuffer2 buffer = new ByteBuffer2();
        // Trimming keeps leading whitespace from failing the prefix test.
        buffer.setString(pem);
        buffer.trim();
        // The pem parameter is reused to hold the expected prefix; the public check only needs the
        // shared ELGAMAL prefix, which a private header also starts with.
        pem = isPrivate ? "-----BEGIN ELGAMAL PRIVATE"
                                   : "-----BEGIN ELGAMAL";
        if (!buffer.startsWith(pem)) {
            throw new CodedException2(122, "The specified key is invalid.");
        }
    }
}
