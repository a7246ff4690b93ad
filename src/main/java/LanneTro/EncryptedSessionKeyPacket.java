/*
 * Holds one public-key encrypted session key packet and converts between its wire form and a plain
 * session key. Getters of body fields call parse() first, so a packet read from input is decoded
 * on first access, while setters call beginWrite() so the body is encoded again; parseBody and
 * encodeBody are the two directions of that body. encrypt(key) turns the session key and symmetric
 * algorithm into field1, plus field2 for ElGamal, and decrypt(key) reverses this, checking two
 * check bytes before it stores the key. The symmetric algorithm and session key are not part of
 * the body; they come only from the constructor, setters or decrypt.
 */
package LanneTro;

public class EncryptedSessionKeyPacket
    extends PgpPacket
{
    /**
     * The defaults are tag 1, version 3, algorithm 1 (an RSA code, per the comment in decrypt) and
     * symmetric algorithm 3. encodeBody still rejects the packet until field1 holds data.
     */
    public EncryptedSessionKeyPacket()
    {
        setTag(1);
        version = 3;
        algorithm = 1;
        symmetricAlgorithm = 3;
    }

    public int getVersion()
    {
        parse();
        return version;
    }

    public byte[] getKeyId()
    {
        parse();
        return keyId.toByteArray();
    }

    /**
     * Marks the packet for re-encoding only when the first length bytes differ from the stored key
     * id; setField1 and setField2 always mark it.
     */
    public void setKeyId(byte[] array, int length)
    {
        if (!keyId.matches(array, length))
        {
            keyId.setBytes(array,length);
            beginWrite();
        }
    }
    
    public int getAlgorithm()
    {
        parse();
        return algorithm;
    }

    public void setAlgorithm(int value)
    {
        if (algorithm != value)
        {
            algorithm = value;
            beginWrite();
        }
    }

    public byte[] getField1()
    {
        parse();
        return field1.toByteArray();
    }

    public int getField1Length()
    {
        parse();
        return field1.length();
    }

    public void setField1(byte[] array, int length)
    {
        field1.setBytes(array, length);
        beginWrite();
    }

    public byte[] getField2()
    {
        parse();
        return field2.toByteArray();
    }

    public int getField2Length()
    {
        parse();
        return field2.length();
    }

    public void setField2(byte[] array, int length)
    {
        field2.setBytes(array, length);
        beginWrite();
    }

    /**
     * This value is not parsed from the body: it comes from the constructor, the setter or
     * decrypt, so no parse() call is made first.
     */
    public byte getSymmetricAlgorithm()
    {
        return symmetricAlgorithm;
    }

    public void setSymmetricAlgorithm(byte algorithm)
    {
        if (symmetricAlgorithm != algorithm)
        {
            symmetricAlgorithm = algorithm;
            beginWrite();
        }
    }

    public byte[] getSessionKey()
    {
        return sessionKey.toByteArray();
    }

    public int getSessionKeyLength()
    {
        return sessionKey.length();
    }

    public void setSessionKey(byte[] key, int length)
    {
        if (!sessionKey.matches(key, length))
        {
            sessionKey.setBytes(key, length);
            beginWrite();
        }
    }

    /**
     * Recovers the session key from field1, and also field2 for ElGamal, with the given key. The
     * key's type must match the packet's algorithm, or an exception is thrown. The recovered block
     * holds one algorithm byte, then the key, then two check bytes. For a 19-byte block, byte 0 is
     * the algorithm, bytes 1 to 16 are the 16-byte key, and bytes 17 and 18 are compared with what
     * processSessionKey computes from that key.
     */
    public void decrypt(Object key)
        throws CryptoException2
    {
        TextBuffer3 encryptedSessionKey = new TextBuffer3();
        // 16 is ElGamal; 1, 2 and 3 are RSA.
        if (getAlgorithm() == 16)
        {
            if (PgpUtil.isFipsEnabled())
                throw new PgpException(109, "ElGamal is not a FIPS compliant algorithm.");

            if (!(key instanceof ElGamalKey2))
                throw new PgpException(508, "Mismatch key and algorithm, should not happen!");

            AbstractCodec cipher = (AbstractCodec)CryptoUtils3.getAsymmetric("ElGamal");
            cipher.writeMessage((ElGamalKey2)key);
            encryptedSessionKey.setBytes(cipher.joinFragments(new byte[][] { getField1(), getField2() }));
        }
        else if (getAlgorithm() == 1 ||
            getAlgorithm() == 2 || getAlgorithm() == 3)
        {
            if (!(key instanceof RsaKey3))
                throw new PgpException(508, "Mismatch key and algorithm, should not happen!");

            SymmetricCipher4 cipher = (SymmetricCipher4)CryptoUtils3.getAsymmetric("RSA");
            cipher.setKey((RsaKey3)key);
            encryptedSessionKey.setBytes(cipher.encrypt(getField1()));
        }
        else
            throw new PgpException(508, "Unsupported asymmetric algorithm, should not happen!");

        // Fewer than 3 bytes cannot hold the algorithm byte plus the two check bytes.
        if (encryptedSessionKey.length() < 3)
            throw new PgpException(508, "Invalid session key data, should not happen!");

        // Assigned directly, without beginWrite, because this value is not part of the encoded
        // body.
        symmetricAlgorithm = encryptedSessionKey.toByteArray()[0];

        TextBuffer3 key2 = new TextBuffer3();
        TextBuffer3 encodedKey = new TextBuffer3();
        TextBuffer3 decodedKey = new TextBuffer3();
        key2.setBytes(encryptedSessionKey.sliceFrom(encryptedSessionKey.length() - 2), 2); // last two bytes.
        encodedKey.setBytes(encryptedSessionKey.sliceFrom(1), encryptedSessionKey.length() - 3); // skip algorithm and checksum.
        PgpUtil.processSessionKey(encodedKey.toByteArray(), encodedKey.length(), decodedKey);
        if (!decodedKey.matches(key2.toByteArray(), key2.length()))
            throw new PgpException(130, "Invalid public key session key.");

        // Reached only when the check bytes match, so a failed check leaves the previous session
        // key in place.
        sessionKey.copyFrom(encodedKey);
    }

    /**
     * Builds the block that decrypt expects: the symmetric algorithm byte, then the session key,
     * then what processSessionKey writes into the same buffer. The asymmetric result is stored
     * through setField1 and setField2, which mark the packet for re-encoding. ElGamal yields two
     * fragments; RSA fills field1 and leaves field2 empty.
     */
    public void encrypt(Object key)
        throws CryptoException2
    {
        TextBuffer3 encryptedSessionKey = new TextBuffer3();
        encryptedSessionKey.appendByte(getSymmetricAlgorithm());
        encryptedSessionKey.appendBytes(sessionKey.toByteArray(), sessionKey.length());
        PgpUtil.processSessionKey(sessionKey.toByteArray(), sessionKey.length(), encryptedSessionKey);

        if (getAlgorithm() == 16)
        {
            if (PgpUtil.isFipsEnabled())
                throw new PgpException(109, "ElGamal is not a FIPS compliant algorithm.");

            if (!(key instanceof ElGamalKey2))
                throw new PgpException(508, "Mismatch key and algorithm, should not happen!");

            AbstractCodec cipher = (AbstractCodec)CryptoUtils3.getAsymmetric("ElGamal");
            cipher.writeMessage((ElGamalKey2)key);
            byte[][] fields = cipher.splitFragments(encryptedSessionKey.toByteArray());
            setField1(fields[0], fields[0].length);
            setField2(fields[1], fields[1].length);
        }
        else if (getAlgorithm() == 1 ||
            getAlgorithm() == 2 || getAlgorithm() == 3)
        {
            if (!(key instanceof RsaKey3))
                throw new PgpException(508, "Mismatch key and algorithm, should not happen!");

            SymmetricCipher4 cipher = (SymmetricCipher4)CryptoUtils3.getAsymmetric("RSA");
            cipher.setKey((RsaKey3)key);
            TextBuffer3 message = new TextBuffer3();
            message.setBytes(cipher.decrypt(encryptedSessionKey.toByteArray()));
            setField1(message.toByteArray(), message.length());
            setField2(new byte[0], 0);
        }
        else
            throw new PgpException(508, "Unsupported asymmetric algorithm, should not happen!");
    }

    // 1 octet version.
    // Key Id.
    // 1 octet public key algorithm.
    // Encrypted session key as one MPI (RSA) or two MPIs (ElGamal).
    @Override
    protected void encodeBody(TextBuffer3 message)
        throws PgpException
    {
        writeUnsigned(message, version, 1);
        writeKeyId(message, keyId.toByteArray(), keyId.length());
        writeUnsigned(message, algorithm, 1);
        // An empty field1 is rejected for every algorithm, so encrypt or setField1 must run before
        // the packet is encoded.
        if (field1.length() <= 0)
            throw new PgpException(113, PgpUtil.errorMessage(113));
        if (algorithm == 1 || algorithm == 2 ||
            algorithm == 3)
            writeMpiBytes(message, field1.toByteArray(), field1.length());
        else if (algorithm == 16)
        {
            writeMpiBytes(message, field1.toByteArray(), field1.length());
            writeMpiBytes(message, field2.toByteArray(), field2.length());

        }
        else
        {
            // Any algorithm code other than 1, 2, 3 or 16 cannot be encoded, even though parseBody
            // accepts it.
            TextBuffer3 errorMessage = new TextBuffer3();
            errorMessage.setText("Unsupport public-key algorithms: ");
            errorMessage.appendText(PgpUtil.publicKeyAlgorithmName(algorithm));
            throw new PgpException(109, errorMessage.toText());
        }
    }

    @Override
    protected void parseBody()
        throws PgpException
    {
        // Only version 3 is accepted; any other value stops parsing before the key id is read.
        version = readUnsigned(1);
        if (version != 3)
            throw new PgpException(108,
                "Unsupport version of Public-Key Encrypted Session Key Packet.");

        keyId.clear();
        copyKeyId(keyId);

        algorithm = readUnsigned(1);
        // Both fields are cleared first. For RSA, field2 ends up empty, and for an unknown
        // algorithm both fields stay empty without an error.
        field1.clear();
        field2.clear();
        if (algorithm == 1 || algorithm == 2 ||
            algorithm == 3)
        {
            readMpi(field1);
        }
        else if (algorithm == 16)
        {
            readMpi(field1);
            readMpi(field2);
        }
    }

    @Override
    public String toString()
    {
        // The return value of super.toString() is discarded; the packet text is built in
        // textBuffer.
        super.toString();
        textBuffer.appendText("\r\n\tVersion: ");
        textBuffer.appendInt(getVersion());
        textBuffer.appendText("\r\n\tKeyId: ");
        // The key id is printed as 8 bytes of hex.
        PgpUtil.appendHex(getKeyId(), 8, textBuffer);
        textBuffer.appendText("\r\n\tPublic-key algorithm: ");
        textBuffer.appendText(PgpUtil.publicKeyAlgorithmName(getAlgorithm()));
        textBuffer.appendText("\r\n\tSymmetric algorithm: ");
        textBuffer.appendText(PgpUtil.symmetricAlgorithmName(getSymmetricAlgorithm()));

        if (getAlgorithm() == 1 || getAlgorithm() == 2 ||
            getAlgorithm() == 3)
        {
            textBuffer.appendText("\r\n\tField1: ");
            PgpUtil.appendHex(getField1(), getField1Length(), textBuffer);
        }
        else if (getAlgorithm() == 16)
        {
            textBuffer.appendText("\r\n\tField1: ");
            PgpUtil.appendHex(getField1(), getField1Length(), textBuffer);
            textBuffer.appendText("\r\n\tField2: ");
            PgpUtil.appendHex(getField2(), getField2Length(), textBuffer);
        }
        else
        {
            textBuffer.appendText("\r\nUnsupported public-key algorithm!!!");
        }
        return textBuffer.toText();
    }

    /**
     * version, keyId and algorithm are body fields, read by parseBody and written by encodeBody.
     */
    private int version;
    private TextBuffer3 keyId = new TextBuffer3();
    private int algorithm;

    // If algorithm is ElGamal this field is the first number encrypted session key.
    // If algorithm is RSA, this field is encrypted session key.
    private TextBuffer3 field1 = new TextBuffer3();

    // If algorithm is ElGamal this field is the second number encrypted session key.
    // If algorithm is RSA, this field is empty.
    private TextBuffer3 field2 = new TextBuffer3();

    /**
     * symmetricAlgorithm and sessionKey are the plaintext side, filled by decrypt or the setters
     * and used by encrypt.
     */
    private byte symmetricAlgorithm;
    private TextBuffer3 sessionKey = new TextBuffer3();
}
