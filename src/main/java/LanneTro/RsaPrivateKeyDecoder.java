package LanneTro;

import java.math.BigInteger;

/**
 * Decodes an ASN.1 encoded RSA private key, bare or wrapped in a PKCS#8 structure.
 */
class RsaPrivateKeyDecoder extends RsaKeyData
{
    /**
     * Constructs from the encoded key bytes and the key's password.
     */
    RsaPrivateKeyDecoder(byte[] keyBytes, String password)
    {
        BerCodec codec = new BerCodec(keyBytes);
        byte[] value;
        try
        {
            codec.trimToContent();
            codec.readInt(); // version
            value = codec.readBytes();
        }
        catch (Exception e)
        {
            throw new DriverException(280, "Error decoding key: password was incorrect.");
        }

        // A constructed element is the algorithm identifier of a PKCS#8 wrapper; the key follows
        // it in an octet string, as a sequence of its own.
        if ((codec.getTagByte() & 0x10) == 0x10)
        {
            value = codec.readBytes();
            if ((codec.getTagByte() & 0x4) == 0x4)
            {
                codec = new BerCodec(value);
                codec.trimToContent();
                codec.readInt(); // version
                value = codec.readBytes();
            }
        }

        if ((codec.getTagByte() & 0x2) != 0x2)
        {
            throw new DriverException(280, "Unknown ASN.1 format for RSA key.");
        }

        try
        {
            modulus = new BigInteger(1, value);
            publicExponent = new BigInteger(1, codec.readBytes());
            privateExponent = new BigInteger(1, codec.readBytes());
            primeP = new BigInteger(1, codec.readBytes());
            primeQ = new BigInteger(1, codec.readBytes());
            // The two CRT exponents are derived again from d, p and q when the keys are built.
            codec.readBytes();
            codec.readBytes();
            crtCoefficient = new BigInteger(1, codec.readBytes());
        }
        catch (Exception e)
        {
            throw new DriverException(280, "Error decoding key: password was incorrect.");
        }

        loadKeys(password);
    }
}
