package LanneTro;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that reads another one and gives its content as a CMS enveloped-data
 * ContentInfo (1.2.840.113549.1.7.3): the recipients' key transport infos (issuer and serial
 * number, RSA PKCS #1 v1.5 or RSAES-OAEP), then the content encrypted with a random key, in
 * OCTET STRING chunks of an indefinite-length [0], then the end-of-contents octets.
 */
class EnvelopedDataStream extends InputStream {

    private BlockTransform2 cipher = null;
    private InputStream source = null;
    private byte[] buffer = null;
    private byte[] pending = new byte[0];
    private int readPos = 0;
    private int bufferLength = 0;
    private byte[] header = null;
    private byte[] trailer = null;
    private int state = 0;
    private String prefix = "";

    /**
     * @param certificates the recipients' DER certificates, the first count of them used.
     * @param cipherOid the content encryption algorithm (DES, 3DES, RC2, RC4 or AES CBC).
     * @param keyBits the content key size; fixed for DES, 3DES and RC4.
     * @param oaep wraps the content key with RSAES-OAEP instead of PKCS #1 v1.5.
     * @param directRsa wraps a PKCS #1 v1.5 key with the engine's own RSA (RsaEngine).
     * @param oaepHash, oaepMgfHash, oaepLabel the OAEP hash (sha1 when empty), its MGF1 hash (the
     *        OAEP hash when empty) and its label in hex.
     */
    EnvelopedDataStream(InputStream source, String prefix, byte[][] certificates, int count,
                        String cipherOid, int keyBits, boolean oaep, boolean directRsa,
                        String oaepHash, String oaepMgfHash, String oaepLabel) {
        this.source = source;
        this.prefix = prefix;

        CertificateData[] certs = new CertificateData[count];
        RsaPublicKeySequence[] keys = new RsaPublicKeySequence[count];
        for (int i = 0; i < count; i++) {
            if (certificates[i] == null || certificates[i].length == 0)
                throw new PgpException(202, "Certificate " + (i + 1) + " was null.");
            certs[i] = new CertificateData();
            certs[i].decode(certificates[i]);
            PublicKeyParser spki = certs[i].tbsCertificate.subjectPublicKeyInfo;
            if (spki.algorithm.algorithmOid.oid.equalsIgnoreCase("1.2.840.10040.4.1"))
                throw new PgpException(199, "The encryption certificate is a DSA certificate and cannot be used for encryption. Please specify an RSA certificate.");
            keys[i] = (RsaPublicKeySequence) spki.keyImpl;
        }

        // AES has 16 byte blocks, the others 8.
        byte[] iv = new byte[cipherOid.startsWith("2.16.840.1.101.3.4.1") ? 16 : 8];
        if (cipherOid.equals("1.2.840.113549.3.7"))
            keyBits = 192;
        else if (cipherOid.equals("1.3.14.3.2.7"))
            keyBits = 64;
        else if (cipherOid.equals("1.2.840.113549.3.4"))
            keyBits = 128;
        if (keyBits % 8 != 0)
            throw new PgpException(194, "Illegal encryption key size.");
        byte[] key = new byte[keyBits / 8];
        CryptoUtils3.fillRandom(iv);
        CryptoUtils3.fillRandom(key);

        if (ByteUtils.isNullOrEmpty(oaepHash))
            oaepHash = "sha1";
        if (ByteUtils.isNullOrEmpty(oaepMgfHash))
            oaepMgfHash = oaepHash;
        byte[] label = (oaep && !ByteUtils.isNullOrEmpty(oaepLabel))
            ? ByteUtils.decode(ByteUtils.FORMAT_HEX, ByteUtils.toBytes(oaepLabel)) : ByteUtils2.EMPTY_BYTES;

        CompositeFilter envelope = new CompositeFilter();
        envelope.headerCodec.value = 0;
        for (int i = 0; i < count; i++) {
            byte[] wrapped;
            if (oaep || !directRsa) {
                RsaKey3 rsa = new RsaKey3();
                rsa.modulus = keys[i].modulus.content;
                rsa.publicExponent = keys[i].publicExponent.content;
                try {
                    wrapped = CryptoUtils3.encrypt(rsa, key, oaep, label, oaepHash, oaepMgfHash);
                } catch (CryptoException2 e) {
                    throw new PgpException(e, 220, "Unable to encrypt data");
                }
            } else {
                wrapped = RsaEngine.encrypt(key, keys[i].modulus.content, keys[i].publicExponent.content, false);
            }

            PacketSection recipient = new PacketSection();
            recipient.typeField.value = 0;
            recipient.zeroLengthField.issuer = certs[i].tbsCertificate.issuer;
            recipient.zeroLengthField.serialNumber = certs[i].tbsCertificate.serialNumber;
            recipient.lengthField.algorithmOid.oid = oaep ? "1.2.840.113549.1.1.7" : "1.2.840.113549.1.1.1";
            if (oaep) {
                TaggedSequence4 params = new TaggedSequence4();
                params.algorithm.algorithmOid.oid = HashOidMapper.hashNameToOid(oaepHash);
                params.parameters.params.algorithmOid.oid = HashOidMapper.hashNameToOid(oaepMgfHash);
                params.value.algorithmOid.oid = "1.2.840.113549.1.1.9";
                params.value.parameters = new OctetStringField(label);
                recipient.lengthField.parameters = params;
            }
            recipient.checksumField.value = wrapped;
            envelope.bodyCodec.add(recipient);
        }

        envelope.trailerCodec.contentType.oid = "1.2.840.113549.1.7.1";
        envelope.trailerCodec.algorithm.algorithmOid.oid = cipherOid;
        if (cipherOid.equals("1.2.840.113549.3.2")) {
            Rc2Encryptor rc2 = new Rc2Encryptor();
            rc2.ivParams.value = iv;
            rc2.setEffectiveKeyBits(keyBits);
            envelope.trailerCodec.algorithm.parameters = rc2;
        } else if (cipherOid.equals("1.2.840.113549.3.4")) {
            envelope.trailerCodec.algorithm.parameters.setAllowEmpty(false);
        } else {
            envelope.trailerCodec.algorithm.parameters = new OctetStringField(iv);
        }

        SignedDataParser contentInfo = new SignedDataParser();
        contentInfo.header.oid = "1.2.840.113549.1.7.3";
        contentInfo.contentInfo.next = envelope;

        // The encoding stops where the encrypted content goes; the rest closes the open elements.
        ByteCursor4 split = contentInfo.toBuffer();
        header = ByteUtils.copyRange(split.data, 0, split.offset);
        trailer = ByteUtils.copyRange(split.data, split.offset, split.data.length - split.offset);

        SymmetricAlgorithm algorithm;
        try {
            if (cipherOid.equals("1.2.840.113549.3.7"))
                algorithm = CryptoUtils3.getCipher("3des");
            else if (cipherOid.equals("1.2.840.113549.3.2"))
                algorithm = CryptoUtils3.getCipher("rc2");
            else if (cipherOid.equals("1.3.14.3.2.7"))
                algorithm = CryptoUtils3.getCipher("des");
            else if (cipherOid.equals("1.2.840.113549.3.4"))
                algorithm = CryptoUtils3.getCipher("rc4");
            else if (cipherOid.startsWith("2.16.840.1.101.3.4.1"))
                algorithm = CryptoUtils3.getCipher("aes");
            else
                throw new PgpException(194, "Unsupported encryption algorithm \"" + cipherOid + "\".");
            CryptoUtils3.setMode(algorithm, 2);
            cipher = algorithm.createEncryptor(key, iv);
        } catch (CryptoException2 e) {
            throw new PgpException(e, 220, "Unable to encrypt data");
        }
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) <= 0 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int done = 0;
        while (done < len) {
            if (readPos >= bufferLength)
                fillBuffer();
            if (bufferLength <= 0)
                break;
            int n = Math.min(len - done, bufferLength - readPos);
            System.arraycopy(buffer, readPos, b, off + done, n);
            done += n;
            readPos += n;
        }
        return done == 0 && len > 0 ? -1 : done;
    }

    @Override
    public int available() throws IOException {
        int n = bufferLength - readPos + source.available();
        return n > 0 ? n : 0;
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    private void fillBuffer() throws IOException {
        readPos = 0;
        bufferLength = 0;
        switch (state) {
            case 0:
                buffer = ByteUtils.copy(header);
                bufferLength = buffer.length;
                state = 1;
                // The MIME headers are encrypted in front of the content.
                if (prefix.length() > 0)
                    pending = ByteUtils.toBytes(prefix);
                break;
            case 1:
                byte[] readBuf = new byte[65536 + pending.length];
                System.arraycopy(pending, 0, readBuf, 0, pending.length);
                int n = source.read(readBuf, pending.length, readBuf.length - pending.length);
                try {
                    if (n > 0) {
                        // The trailing partial block, or one whole block, is held back for the
                        // final transform.
                        n += pending.length;
                        int blockSize = cipher.getBlockSize();
                        int rem = n % blockSize;
                        int held = rem == 0 ? blockSize : rem;
                        n -= held;
                        pending = ByteUtils.copyRange(readBuf, n, held);
                        byte[] encrypted = new byte[n];
                        n = cipher.transformBlock(readBuf, 0, n, encrypted, 0);
                        chunk(encrypted, n);
                    } else {
                        byte[] last = cipher.doFinal(pending, 0, pending.length);
                        chunk(last, last.length);
                        state = 2;
                    }
                } catch (IOException | RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new PgpException(e, 220, "Unknown crypto error: " + PgpException.describe(e));
                }
                break;
            case 2:
                buffer = ByteUtils.copy(trailer);
                bufferLength = buffer.length;
                state = 3;
                break;
        }
    }

    // Puts length bytes of data in the buffer as one OCTET STRING.
    private void chunk(byte[] data, int length) {
        buffer = new byte[length + 6];
        int i = 0;
        buffer[i++] = 4;
        if (length < 128) {
            buffer[i++] = (byte) length;
        } else {
            int bytes = length > 0xFFFFFF ? 4 : length > 0xFFFF ? 3 : length > 0xFF ? 2 : 1;
            buffer[i++] = (byte) (0x80 | bytes);
            for (int j = bytes; j > 0; j--)
                buffer[i++] = (byte) (length >>> (8 * (j - 1)));
        }
        System.arraycopy(data, 0, buffer, i, length);
        bufferLength = i + length;
    }
}
