package LanneTro;

import java.math.BigInteger;

class PemRsaPrivateKey2 extends RsaKeyMaterial
{
    /**
     * Create a Pem RSA private key.
     *
     * @param data The private key data
     * @param password The password to unencrypt the key, or ""
     *          if none exists.
     */
    public PemRsaPrivateKey2(byte[] data, String password)
    {
        // The data is expected to be a DER sequence. Parsing starts at its content and skips the
        // version integer.
        DerEncoder buf = new DerEncoder(data);
        try
        {
            // Bad structure here is reported as a wrong password, the usual result of decrypting
            // with the wrong key.
            buf.truncateToContent();
            buf.readInteger();
        }
        catch (Exception t)
        {
            // If an exception was thrown here while unencrypted, then the password was
            // incorrect so trigger a key parse failure.
            throw new SshException(280, "Error decoding key: password was incorrect.");
        }

        // Read the first value after the version.
        byte[] modulus = buf.readContent();

        // A sequence here wraps the algorithm identifier; the key itself
        // follows as an octet string.
        if ((buf.getIdentifier() & 16) == 16)
        {
            // Algorithm identifier: an OID and then NULL, both read only to skip them.
            DerEncoder buf2 = new DerEncoder(modulus);
            buf2.readOidString();
            buf2.readNull();
            modulus = buf.readContent();
            // The octet string wraps a nested sequence whose version integer is skipped before the
            // modulus.
            if ((buf.getIdentifier() & 4) == 4)
            {
                buf = new DerEncoder(modulus);
                buf.truncateToContent();
                buf.readInteger();
                modulus = buf.readContent();
            }
        }

        // Check this is an integer.
        if ((buf.getIdentifier() & 2) != 2)
            throw new SshException(280, "Unknown ASN.1 format for RSA key.");

        try
        {
            // All eight values are read in order and as unsigned. A missing field is reported as a
            // wrong password.
            this.modulus = new BigInteger(1, modulus);
            publicExponent = new BigInteger(1, buf.readContent());
            privateExponent = new BigInteger(1, buf.readContent());
            prime1 = new BigInteger(1, buf.readContent());
            prime2 = new BigInteger(1, buf.readContent());
            this.exponent1 = new BigInteger(1, buf.readContent());
            exponent2 = new BigInteger(1, buf.readContent());
            coefficient = new BigInteger(1, buf.readContent());
        }
        catch (Exception t)
        {
            // If an exception was thrown here while unencrypted, then the password was
            // incorrect so trigger a key parse failure.
            throw new SshException(280, "Error decoding key: password was incorrect.");
        }

        // The password is applied only after all fields are parsed.
        loadKey(password);
    }
}
